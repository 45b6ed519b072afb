/*
 * Opens a project directory in a local workspace attached to the ship's main window. The path is
 * first turned into a file address on a host, and invoking the opener always returns null.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.dock.api.Ship
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.frontend.application
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.openInLocalWorkspace
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

class ShipProjectOpener(private val hostId: HostId?, private val projectPath: Path, private val ship: Ship) : suspend (CoroutineScope) -> Nothing? {
  override suspend fun invoke(scope: CoroutineScope): Nothing? {
    // With no host id given, the application's own host id is used; the path's string form becomes
    // the protocol path.
    FileAddress(hostId ?: application.hostId, ProtocolPath.of(projectPath.toString())).let { projectFileAddress ->
      val window = byEntityType(WindowEntity::class).first { it.id == ship.mainWindowId() }
      openInLocalWorkspace(listOf(projectFileAddress), window, reason = LocalWorkspaceParams.ShipStartReason.OpenProject)
    }
    return null
  }
}
