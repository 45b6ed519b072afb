package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.ship.LocalFsd
import fleet.workspace.cli.ParseResult
import fleet.workspace.cli.parseCommand
import kotlinx.coroutines.CoroutineScope

/** The workspace command line that the user typed, as the ship params carry it. */
internal fun parseLocalWorkspaceCommand(shipParams: LocalWorkspaceParams): ParseResult<LocalWorkspaceCommand> =
  parseCommand(LocalWorkspaceCommand(), shipParams.commandLine)

/**
 * Runs the local workspace server for the ship with the parsed command, and the frontend on the
 * workspace it starts; the window takes its skeleton from the transient "skeleton" param.
 */
internal suspend fun launchFrontend(
  shipBundle: ShipBundle,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: ModuleLayerLoader,
  shipId: ShipId,
  localFsd: LocalFsd,
  command: LocalWorkspaceCommand,
  transientShipParams: Map<String, Any?>,
  shipMeta: LocalWorkspaceParams,
  body: suspend (CoroutineScope, Ship) -> Unit,
) {
  // A missing or non-string "skeleton" param gives null, which prepareSkeleton turns into the
  // default skeleton. The ship is persisted, and shipMeta serves as both the ship params and the
  // local workspace params.
  withShipFrontendSetup(shipId, shipBundle, coordinatesResolution, moduleLayerLoader) { setup ->
    withShipFrontend(setup, shipId, shipBundle, localFsd, shipMeta, shipMeta, prepareSkeleton(transientShipParams["skeleton"] as? String),
                     persistShip = true, body) { cc ->
      runWithShipLogging(shipId, setup.workspaceId, localFsd, PluginConfigResolutionMode.Default, setup.hostId, shipBundle,
                         setup.connection, setup.pluginsInstallation, command, cc)
    }
  }
}
