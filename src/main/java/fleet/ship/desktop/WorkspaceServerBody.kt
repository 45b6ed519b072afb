/*
 * Runs a supervisor ship on a workspace setup that the caller has already built, not one from
 * withShipFrontendSetup. The given ids, connection and plugin installation are packed into a
 * ShipFrontendSetup. withShipFrontend then runs the workspace server beside the frontend, with the
 * default skeleton.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.Skeleton
import fleet.dock.connectors.SupervisorShipParams
import fleet.ship.LocalFsd
import fleet.workspace.LocalConnection
import kotlinx.coroutines.CoroutineScope

/** The supervisor's workspace server, and the frontend on the workspace it starts. */
internal suspend fun workspaceServerBody(
  shipId: ShipId,
  workspaceId: WorkspaceId,
  localFsd: LocalFsd,
  hostId: HostId,
  shipBundle: ShipBundle,
  connection: LocalConnection,
  pluginsInstallation: PluginInstallation,
  shortCircuit: Boolean,
  shipParams: SupervisorShipParams,
  body: suspend CoroutineScope.(Ship) -> Unit,
) {
  val setup = ShipFrontendSetup(workspaceId, hostId, shortCircuit, pluginsInstallation, connection)
  // The server gets cc as its handover: it completes the frontend's workspace and waits for the
  // frontend to end.
  withShipFrontend(setup, shipId, shipBundle, localFsd, shipParams, LocalWorkspaceParams(), Skeleton.default(), persistShip = true, body) { cc ->
    WorkspaceServerBlock(localFsd, PluginConfigResolutionMode.Default, hostId, workspaceId, shipBundle, connection, pluginsInstallation, cc)()
  }
}
