/*
 * Launches a supervisor ship and a post-installation ship from a dock in a temporary folder and
 * checks what each publishes inside its launch body. It then checks that launching the same kind
 * with another id, or without its PostInstall type, throws before the body runs.
 */
package fleet.ship.desktop

import fleet.common.AuthorizerSpec
import fleet.common.waitForWorkspacePublishingData
import fleet.dock.api.ShipId
import fleet.kernel.waitFor
import fleet.ship.desktop.example.Dock
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.fail
import org.junit.jupiter.api.io.TempDir

class ShipKindsTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `supervisor ship runs under the singleton id only, behind the waiting list`() = runShipTest {
    val dock = Dock(dir)
    dock.launch("supervisor", emptyList()) { ship ->
      assertEquals("supervisor", ship.stateWhere { "workspaceId" in it }["workspaceId"])
      val published = waitForWorkspacePublishingData()
      waitFor { published.authorizers == listOf(AuthorizerSpec.WaitingList) }
      ship.perform("focus", emptyMap()).await()
    }
    // The fail call in the body breaks the test if the launch gets as far as running it, so the
    // exception must come from the launch itself.
    val e = assertThrows<IllegalArgumentException> { dock.launch("supervisor", emptyList(), ShipId("other")) { fail("body ran") } }
    assertEquals("Supervisor is a singleton and can only be launched with id ShipId(id=supervisor)", e.message)
  }

  @Test
  fun `post-installation ship needs its PostInstall type and is not persisted`() = runShipTest {
    val dock = Dock(dir)
    dock.launch("post-install", emptyList()) { ship ->
      ship.stateWhere { it["NotPersistentKey"] == "true" && "creationTime" in it }
      ship.perform("focus", emptyMap()).await()
    }
    val e = assertThrows<IllegalStateException> { dock.launch("post-install", emptyList(), transientShipParams = emptyMap()) { fail("body ran") } }
    assertEquals("PostInstall type must be specified", e.message)
  }
}
