/*
 * Runs a workspace server for one ship inside a logging context tagged with the ship and workspace
 * identifiers. The ship's name comes from recent ships, and workspaceSession hands plugin
 * installation, the command and the caller's callback to the server.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.getName
import fleet.rpc.relay.productionLobbyAddress
import fleet.ship.LocalFsd
import fleet.util.NetUtils
import fleet.util.logging.slf4j.FleetMDC
import fleet.workspace.LocalConnection
import fleet.workspace.LocalWorkspace
import fleet.workspace.withWorkspaceServer

import kotlinx.coroutines.withContext

internal suspend fun runWithShipLogging(
  shipId: ShipId,
  workspaceId: WorkspaceId,
  localFsd: LocalFsd,
  pluginsMode: PluginConfigResolutionMode,
  host: HostId,
  shipBundle: ShipBundle,
  localConnection: LocalConnection,
  pluginsInstallation: PluginInstallation,
  command: LocalWorkspaceCommand,
  cc: suspend (LocalWorkspace) -> Unit,
) {
  return withContext(
    FleetMDC.forWorkspace(shipId.id, workspaceId.uid.toString())
  ) {
    // RecentShips must be in the coroutine context, or the !! throws; a ship missing from recent
    // ships, or one without state, gives a null name.
    val projectName = coroutineContext[RecentShips]!!.state.value[shipId]?.shipState?.getName()
    withWorkspaceServer(
      mode = pluginsMode,
      true,
      host = NetUtils.localHost(),
      port = System.getProperty("fleet.workspace.port")?.toIntOrNull() ?: 0,
      sharedFsdInstance = localFsd.sharedFsdInstanceDeferred,
      hostId = host,
      workspaceId = workspaceId,
      shipName = projectName,
      shipBundle = shipBundle,
      lobbyAddress = productionLobbyAddress,
      localConnection = localConnection,
      installBlock = workspaceSession(pluginsInstallation = pluginsInstallation,
        cc = cc,
        workspaceId = workspaceId,
        command = command,
      )
    )
  }
}
