/*
 * Tests the commands a local ship performs through Ship.perform. Each test launches a ship in test
 * mode with withShip and passes params the way commandParams builds them, such as a Path for
 * projectPath and a flow for stateFlow. A command's result is a deferred: most tests await it, but
 * withSupervisedState keeps running and is only followed through the state. Errors thrown by
 * perform itself, or by the awaited result, are checked with their messages.
 */
package fleet.ship.desktop

import fleet.common.ship.ShipCommandHandler
import fleet.common.ship.ShipCommandHandlerEntity
import fleet.dock.api.Ship
import fleet.frontend.notifications.NotificationEntity
import fleet.kernel.change
import fleet.ship.desktop.example.Dock
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import noria.ui.loop.RenderLoop
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ShipCommandsTest {
  @TempDir
  lateinit var dir: Path

  /**
   * A fresh dock folder under the test folder for each test; the body gets the dock for its
   * storage, ids and window manager.
   */
  private fun withShip(body: suspend CoroutineScope.(Dock, Ship) -> Unit) = withProperties("fleet.testMode" to "true") {
    runShipTest {
      val dock = Dock(dir.resolve("dock"))
      dock.launch("local", emptyList()) { ship -> body(dock, ship) }
    }
  }

  @Test
  fun `openProject opens the folder in the main window`() = withShip { _, ship ->
    ship.awaitWindows()
    // projectPath is given as a Path, as commandParams makes it from a typed command.
    ship.perform("openProject", mapOf("projectPath" to dir)).await()
    ship.stateWhere { it["locations"] == """["$dir"]""" }
  }

  @Test
  fun `createSettings updates the settings of the given scope, and refuses another scope`() = withShip { dock, ship ->
    ship.perform("createSettings", mapOf("settingsScope" to "Local", "settingsValue" to """{"preferredRenderingApi": "\"gl\""}""")).await()
    // Local settings go in the local ship's own folder under the dock storage,
    // storage/ships/<localShipId>/settings.json, which matches the LocalStorage in Dock.context.
    val local = dock.storage.resolve("ships").resolve(dock.shipId("local").id).resolve("settings.json")
    // The JSON is written back compactly, without the spaces it was given with.
    assertEquals("""{"preferredRenderingApi":"\"gl\""}""", Files.readString(local))
    ship.perform("createSettings", mapOf("settingsScope" to "Project", "settingsValue" to """{"a": 1}""", "projectPath" to dir)).await()
    // The Project scope writes under projectPath, in .ship/settings.json.
    assertEquals("""{"a":1}""", Files.readString(dir.resolve(".ship/settings.json")))
    // Global is refused by perform itself, before any result exists, so there is nothing to await.
    val e = assertThrows<IllegalArgumentException> { ship.perform("createSettings", mapOf("settingsScope" to "Global", "settingsValue" to "{}")) }
    assertEquals("Incorrect setting scope: Global", e.message)
  }

  @Test
  fun `showNotification shows exceptions up to the limit, and tells when an error cannot be decoded`() = withShip { _, ship ->
    val error = """{"logMessage": "boom", "exceptionClass": "E", "exceptionMessage": "bad"}"""
    // Twelve calls give ten "Exception" notifications and one stop notice; the twelfth call adds
    // nothing.
    repeat(12) { ship.perform("showNotification", mapOf("error" to error)).await() }
    assertEquals(List(10) { "Exception" } + "Exception notifications stopped", NotificationEntity.all().map { it.title })
    assertEquals("Exceptions limit reached: 10", NotificationEntity.all().last().text)
    // "{" is not valid JSON: the result fails, and a notification tells that error notifications
    // are broken.
    val e = assertThrows<IllegalArgumentException> { ship.perform("showNotification", mapOf("error" to "{")).await() }
    assertEquals("Failed to decode error param", e.message)
    assertEquals("Error notifications are broken", NotificationEntity.all().last().text)
  }

  @Test
  fun `focus brings the ship's window to the front`() = withShip { dock, ship ->
    ship.awaitWindows()
    // Another window is opened so the ship's window is no longer in front before focus runs.
    dock.windowManager.openWindow("another program", 100f, 100f)
    ship.perform("focus", emptyMap()).await()
    assertEquals(ship.mainWindowId(), dock.windowManager.frontWindowId)
  }

  @Test
  fun `stopRenderLoop stops the frames`() = withShip { _, ship ->
    val frames = coroutineContext[RenderLoop]!!.framesFlow
    ship.perform("stopRenderLoop", emptyMap()).await()
    // The replay cache keeps only the latest frame, so an unchanged entry 100 ms later means no
    // new frame was drawn.
    val last = frames.replayCache.single()
    delay(100)
    assertEquals(last, frames.replayCache.single())
  }

  @Test
  fun `withSupervisedState keeps the latest supervised state in the ship state`() = withShip { _, ship ->
    fun state(host: String) = """{"shipParams": {"shipId": "s", "workspaceUrl": "u"}, "supervisorName": "sup", "hostName": "$host"}"""
    val flow = MutableStateFlow(state("h1"))
    // Not awaited: the command goes on collecting the flow, and each new value updates the state.
    ship.perform("withSupervisedState", mapOf("stateFlow" to flow))
    assertEquals("""{"shipId":"s","workspaceUrl":"u"}""", ship.stateWhere { it["hostName"] == "h1" }["supervisedShipParams"])
    flow.value = state("h2")
    // A new flow value replaces the state's host name, and the state then also shows the ship as
    // hosted.
    assertEquals("sup", ship.stateWhere { it["hostName"] == "h2" && it["isHosted"] == "true" }["supervisorName"])
  }

  @Test
  fun `another command waits for its handler and returns its result`() = withShip { _, ship ->
    val result = ship.perform("echo", mapOf("x" to 1))
    change {
      ShipCommandHandlerEntity.new {
        it[ShipCommandHandlerEntity.commandAttr] = "echo"
        it[ShipCommandHandlerEntity.handlerAttr] = ShipCommandHandler { params -> params["x"] }
      }
    }
    // The handler gets the params as given and returns x, so the result is 1.
    assertEquals(1, result.await())
  }
}
