/*
 * Tests a local workspace ship launched through the example Dock. Each test reads the ship's state
 * map, waiting with stateWhere until it holds the wanted values, and checks the kernels and
 * workspace behind it. Relaunching from the same Dock reuses the local ship id kept in
 * dock.properties, so the second launch finds the first one's workspace. One test drives
 * frontendShipLoop directly, with no Dock.
 */
package fleet.ship.desktop

import fleet.common.SmartModeInitiationReason
import fleet.common.currentWorkspace
import fleet.dock.api.ShipState
import fleet.frontend.ui.internal.WorkspaceKernelEntity
import fleet.kernel.kernel
import fleet.kernel.rebase.FollowerKernelMiddleware
import fleet.kernel.rebase.LeaderKernelMiddleware
import fleet.kernel.waitForNotNull
import fleet.ship.desktop.example.Dock
import java.net.ConnectException
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.fail
import org.junit.jupiter.api.io.TempDir

class LocalWorkspaceShipTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `local workspace ship states what the database holds, and a relaunch keeps its creation time`() = runShipTest {
    val project = Files.createDirectories(dir.resolve("proj"))
    val a = Files.writeString(project.resolve("a.txt"), "a")
    val b = Files.writeString(project.resolve("b.txt"), "b")
    // The dock storage is kept apart from proj, so the project folder holds only a and b.
    val dock = Dock(dir.resolve("dock"))
    lateinit var first: Map<String, String>
    dock.launch("local", listOf("$project", "$a", "--enable-smart-mode")) { ship ->
      first = ship.stateWhere { it["openFiles"] == """["$a"]""" && "creationTime" in it }
      assertEquals("proj", first["name"])
      assertEquals("""["$project"]""", first["locations"])
      assertEquals("[]", first["scratchNames"])
      // The state lists the OS but not NotPersistentKey.
      assertTrue("os" in first && "NotPersistentKey" !in first)
      // Opening and closing a socket checks that the workspace server listens at the host and port
      // the state gives.
      Socket(first["workspaceHost"], first.getValue("workspacePort").toInt()).close()
      // Without short-circuit mode the frontend kernel follows the workspace, hence the follower
      // middleware.
      assertTrue(kernel().middleware is FollowerKernelMiddleware)
      // The --enable-smart-mode option shows up as the smart mode's startup reason.
      assertEquals(SmartModeInitiationReason.StartupOption, currentWorkspace()!!.smartModeReason)

      // The request's own command line adds b to the open files after a.
      ship.perform("openFiles", mapOf("request" to """{"commandLine": ["$b"]}""")).await()
      ship.stateWhere { it["openFiles"] == """["$a","$b"]""" }
      assertTrue(ship.testData().isEmpty())
      // The command's result fails with NoSuchElementException when asked for the "enter" trigger.
      assertThrows<NoSuchElementException> { ship.perform("performUiAction", mapOf("trigger" to "enter")).await() }
    }
    // Once launch returns the server has stopped, so the same port refuses connections.
    assertThrows<ConnectException> { Socket(first["workspaceHost"], first.getValue("workspacePort").toInt()) }

    // The same Dock gives the same local ship id, so the workspace id and creation time carry
    // over; only lastLoadedTime changes.
    dock.launch("local", listOf("$b")) { ship ->
      val second = ship.stateWhere { it["lastLoadedTime"] != first["lastLoadedTime"] && "lastLoadedTime" in it }
      assertEquals(first["creationTime"], second["creationTime"])
      assertEquals(first["workspaceId"], second["workspaceId"])
      delay(500)
      // Half a second later openFiles is still empty, so neither the first launch's files nor b
      // from this command line are shown as open.
      assertEquals("[]", ship.state.value.values["openFiles"])
    }
  }

  @Test
  fun `help quits the dock and never runs the body`() = runShipTest {
    val dock = Dock(dir)
    // --help quits the dock through its exit before any ship exists, so the body never runs.
    dock.launch("local", listOf("--help")) { fail("body ran") }
    assertTrue(dock.quitRequested)
  }

  @Test
  fun `short-circuited frontend works on the workspace kernel`() = withProperties("fleet.shortCircuit" to "true") {
    runShipTest {
      Dock(dir).launch("local", listOf("$dir")) { ship ->
        ship.stateWhere { it["locations"] == """["$dir"]""" }
        // In short-circuit mode the frontend works on the workspace kernel's own database instead
        // of a follower copy.
        assertSame(waitForNotNull { WorkspaceKernelEntity.singleOrNull() }.kernel.db, kernel().db)
        assertTrue(kernel().middleware is LeaderKernelMiddleware)
      }
    }
  }

  @Test
  fun `render loop stops when the ship body fails`() = runShipTest {
    // The render loop's job runs until it is cancelled, so only the loop's failure handling can
    // stop it.
    val renderLoop = RenderLoop().apply { job = launch { awaitCancellation() } }
    assertThrows<IllegalStateException> {
      coroutineScope {
        // The failing body's exception leaves coroutineScope, and the render loop is cancelled on
        // the way out.
        frontendShipLoop(this, { error("body failed") }, MutableStateFlow(ShipState(mapOf())), renderLoop, WindowManager(),
                         ConcurrentHashMap(), MutableStateFlow(TestTree(mapOf())))
      }
    }
    assertTrue(renderLoop.job.isCancelled)
  }
}
