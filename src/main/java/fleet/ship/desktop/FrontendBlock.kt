package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.PostInstall
import fleet.dock.connectors.Skeleton
import fleet.ship.LocalFsd
import kotlinx.coroutines.CoroutineScope

/**
 * The post-installation ship: a workspace server with no command line, and the frontend on it.
 * Such a ship is not kept among the dock's ships, so it is not persisted.
 */
internal suspend fun frontendBlock(
  shipId: ShipId,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: ModuleLayerLoader,
  shipBundle: ShipBundle,
  localFsd: LocalFsd,
  shipParams: Unit,
  postInstall: PostInstall,
  body: suspend CoroutineScope.(Ship) -> Unit,
) {
  // There is no command line, so the params are empty and the skeleton is the default.
  // workspaceServerBlock hands its workspace to the frontend through cc.
  withShipFrontendSetup(shipId, shipBundle, coordinatesResolution, moduleLayerLoader) { setup ->
    withShipFrontend(setup, shipId, shipBundle, localFsd, postInstall, LocalWorkspaceParams(), Skeleton.default(), persistShip = false, body) { cc ->
      workspaceServerBlock(shipId, localFsd, PluginConfigResolutionMode.Default, setup.hostId, setup.workspaceId, shipBundle,
                           setup.connection, setup.pluginsInstallation, cc)
    }
  }
}
