// Stand-in for the frontend's navigation (fleet.frontend.navigation): opening folders as workspace
// roots and files as tabs of a window.
package fleet.frontend.navigation

import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.workspaceDbStorageKey
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.frontend.document.openDocument
import fleet.frontend.layout.TabEntity
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.tabGroup
import fleet.kernel.Durable
import fleet.kernel.change
import java.nio.file.Files
import java.nio.file.Path
import org.slf4j.LoggerFactory

val TabEntity.fileAddress: FileAddress? get() = TabEntity.fileAddressAttr.get(this)

suspend fun openInLocalWorkspace(addresses: List<FileAddress>, window: WindowEntity, reason: LocalWorkspaceParams.ShipStartReason) {
  LoggerFactory.getLogger("fleet.frontend.navigation").info("opening {} ({})", addresses.map { it.path.value }, reason)
  change {
    for (address in addresses) {
      if (Files.isDirectory(Path.of(address.path.value))) {
        if (SharedWorkspaceRootEntity.all().none { it.dirAddress == address }) {
          SharedWorkspaceRootEntity.new {
            it[SharedWorkspaceRootEntity.dirAddressAttr] = address
            it[Durable.storageKeyAttr] = workspaceDbStorageKey
          }
        }
      }
      else {
        openDocument(address)
        val group = window.tabGroup()
        if (TabEntity.all().none { it.fileAddress == address && it.tabGroup == group }) {
          TabEntity.new {
            it[TabEntity.tabGroupAttr] = group
            it[TabEntity.fileAddressAttr] = address
          }
        }
      }
    }
  }
}
