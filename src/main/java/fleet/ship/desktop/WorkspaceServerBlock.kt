package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.getName
import fleet.rpc.relay.productionLobbyAddress
import fleet.ship.LocalFsd
import fleet.util.NetUtils
import fleet.workspace.LocalConnection
import fleet.workspace.LocalWorkspace
import fleet.workspace.withWorkspaceServer
import kotlinx.coroutines.CoroutineScope

// Starts a local workspace server for the ship and runs [cc] on it inside the workspace plugin installation.
internal suspend fun CoroutineScope.workspaceServerBlock(
  shipId: ShipId,
  localFsd: LocalFsd,
  pluginsMode: PluginConfigResolutionMode,
  host: HostId,
  workspaceId: WorkspaceId,
  shipBundle: ShipBundle,
  localConnection: LocalConnection,
  pluginsInstallation: PluginInstallation,
  cc: suspend (LocalWorkspace) -> Unit,
) {
  // Throws when RecentShips is absent from the context; a ship missing from the state only leaves
  // the name null.
  val info: RecentShipInfo? = this.coroutineContext[RecentShips]!!.state.value[shipId]
  val shipName = info?.shipState?.getName()

  withWorkspaceServer(
    mode = pluginsMode,
    sharedFsd = true,
    host = NetUtils.localHost(),
    port = System.getProperty("fleet.workspace.port")?.toIntOrNull() ?: 0,
    sharedFsdInstance = localFsd.sharedFsdInstanceDeferred,
    hostId = host,
    workspaceId = workspaceId,
    shipName = shipName,
    shipBundle = shipBundle,
    lobbyAddress = productionLobbyAddress,
    localConnection = localConnection
  ) { workspace ->
    pluginsInstallation.workspacePluginInstallation {
      LocalWorkspace.logger.info { "started local workspace server with id $workspaceId listening on ${workspace.realAddress}" }
      // The shutdown message is logged only when cc returns normally, not when it throws.
      cc(workspace)
      LocalWorkspace.logger.info { "shutting down workspace server with id $workspaceId" }
    }
  }
}
