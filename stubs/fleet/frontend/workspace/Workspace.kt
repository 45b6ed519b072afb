// Stand-in for the frontend's workspace requests (fleet.frontend.workspace).
package fleet.frontend.workspace

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.frontend.application
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.lastFocusedWindowOrNull
import fleet.frontend.navigation.openInLocalWorkspace
import fleet.kernel.waitForNotNull
import java.nio.file.Files
import java.nio.file.Path

/** Opens the folders and files that the request's command line names, creating files that are missing. */
suspend fun openOrCreateFilesFromRequest(request: LocalWorkspaceParams) {
  val paths = request.commandLine.filterNot { it.startsWith("-") }.map { Path.of(it).toAbsolutePath().normalize() }
  if (paths.isEmpty()) return
  for (path in paths.filterNot { Files.exists(it) }) {
    path.parent?.let { Files.createDirectories(it) }
    Files.createFile(path)
  }
  val window = waitForNotNull { lastFocusedWindowOrNull() }
  val hostId = waitForNotNull { fleet.frontend.ApplicationEntity.singleOrNull() }.hostId
  openInLocalWorkspace(paths.map { FileAddress(hostId, ProtocolPath.of(it.toString())) }, window, LocalWorkspaceParams.ShipStartReason.CommandLine)
}
