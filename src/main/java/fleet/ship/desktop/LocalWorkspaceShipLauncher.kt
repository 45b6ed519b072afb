package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockExit
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.startReason
import fleet.kernel.StartupBarrier
import fleet.ship.LocalFsd
import fleet.ship.TypedShipLauncher
import fleet.tracing.span
import fleet.util.async.coroutineNameAppended
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.workspace.cli.ParseResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlin.coroutines.coroutineContext

class LocalWorkspaceShipLauncher : TypedShipLauncher<LocalWorkspaceParams> {
  companion object {
    val logger: KLogger = KLoggers.logger(LocalWorkspaceShipLauncher::class)
  }

  override val shipType: ShipType get() = LocalWorkspaceParams.type
  override val serializer: KSerializer<LocalWorkspaceParams> get() = LocalWorkspaceParams.serializer()

  override suspend fun withShip(
    shipParams: LocalWorkspaceParams,
    transientShipParams: Map<String, Any?>,
    shipId: ShipId,
    localFsd: LocalFsd,
    coordinatesResolution: CoordinatesResolution,
    moduleLayerLoader: ModuleLayerLoader,
    shipBundle: ShipBundle,
    body: suspend (CoroutineScope, Ship) -> Unit,
  ) {

    // Parsing happens before any logging or context setup, so a help request never starts a
    // frontend.
    val command: LocalWorkspaceCommand = when (val parsedCommand = span("parse LocalWorkspaceCommand") { parseLocalWorkspaceCommand(shipParams) }) {
      is ParseResult.CommandHelp -> {
        // A help request quits the dock and returns without calling body; the `!!` requires a
        // DockExit element in the calling context.
        coroutineContext[DockExit]!!.quit()
        return
      }
      is ParseResult.ParsedCommand -> parsedCommand.command
    }

    logger.info { "starting frontend with $shipParams" }

    // The open reason comes from the transient params, not the serialized shipParams.
    val openReason = transientShipParams.startReason
    // Each ship gets a fresh StartupBarrier job, and the coroutine name is extended with the ship
    // id so frontends stay distinguishable.
    val context = DockContextElement(startReason, openReason) +
                  coroutineContext.coroutineNameAppended("frontend $shipId") + StartupBarrier(Job())

    // launchFrontend runs inside this context so the start reason, name and barrier are visible to
    // everything it launches.
    withContext(context) {
      launchFrontend(
        shipBundle = shipBundle,
        coordinatesResolution = coordinatesResolution,
        moduleLayerLoader = moduleLayerLoader,
        shipId = shipId,
        localFsd = localFsd,
        command = command,
        transientShipParams = transientShipParams,
        shipMeta = shipParams,
        body = body)
    }

    // Reached only after launchFrontend returns normally; a thrown exception skips this log.
    logger.debug("ship terminated")
  }
}
