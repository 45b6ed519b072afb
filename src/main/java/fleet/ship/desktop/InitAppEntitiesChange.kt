/*
 * Runs inside a database change, traced as one span, to set up application entities. It
 * initializes the app entities for this ship and host, registers the local document API and the
 * local settings watcher, and then creates a host user only if none exists yet.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.HostId
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.frontend.document.localDocumentApiExt
import fleet.frontend.fsd.watchLocalSettings
import fleet.frontend.user.HostUserEntity
import fleet.frontend.user.initHostUser
import fleet.ship.LocalFsd
import fleet.tracing.span

class InitAppEntitiesChange(
  private val shipParams: Any?,
  private val shipScope: ShipScope,
  private val shipId: ShipId,
  private val frontendHostId: HostId,
  private val localFsd: LocalFsd,
  private val isRemote: Boolean
) : (ChangeScope) -> Unit {
  override fun invoke(txChange: ChangeScope) {
    span("init app entities") {
      txChange.initAppEntities(shipParams, shipScope, shipId, frontendHostId, localFsd.localFsdHostId)
      txChange.localDocumentApiExt()
      txChange.watchLocalSettings()

      if (byEntityType(HostUserEntity::class).isEmpty()) {
        // remote workspaces only get a host user when connected ad hoc
        if (isRemote && (shipParams as? ConnectToRemoteWorkspace)?.isAdHoc() != true) return@span
        txChange.initHostUser()
      }
    }
  }
}
