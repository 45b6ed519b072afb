/*
 * Launches a frontend ship of the PostInstall type, which takes no serialized parameters. withShip
 * needs a PostInstall value in the transient parameters and fails if none is there. It then runs
 * frontendBlock in a coroutine context whose name has the ship id appended and which carries a
 * StartupBarrier over a newly created Job. It passes all of its inputs, including the caller's
 * body, on to frontendBlock and returns only once that call returns.
 */
package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.connectors.PostInstall
import fleet.dock.connectors.getPostInstall
import fleet.kernel.StartupBarrier
import fleet.ship.LocalFsd
import fleet.ship.TypedShipLauncher
import fleet.util.async.coroutineNameAppended
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class PostInstallationWorkspaceShipLauncher : TypedShipLauncher<Unit> {

  /**
   * The ship parameters are Unit, so the Unit serializer is all that is needed to encode them.
   */
  override val serializer: KSerializer<Unit>
    get() = Unit.serializer()

  override suspend fun withShip(
    shipParams: Unit,
    transientShipParams: Map<String, Any?>,
    shipId: ShipId,
    localFsd: LocalFsd,
    coordinatesResolution: CoordinatesResolution,
    moduleLayerLoader: ModuleLayerLoader,
    shipBundle: ShipBundle,
    body: suspend CoroutineScope.(Ship) -> Unit
  ) {
    // error throws an IllegalStateException, so a launch without a PostInstall entry stops here
    // before anything is logged or started.
    val postInstall = transientShipParams.getPostInstall() ?: error("PostInstall type must be specified")

    logger.info { "starting frontend with PostInstall: ${postInstall}" }

    // The appended coroutine name marks this ship's coroutines with its id, and the barrier wraps
    // a Job made here rather than the caller's Job.
    withContext(
      coroutineContext.coroutineNameAppended("frontend $shipId").plus(StartupBarrier(Job()))
    ) {
      frontendBlock(
        shipId,
        coordinatesResolution,
        moduleLayerLoader,
        shipBundle,
        localFsd,
        shipParams,
        postInstall,
        body
      )
    }
    // Reached only when frontendBlock returns normally; an exception or cancellation skips this
    // log line.
    logger.debug("ship terminated")
  }

  override val shipType: ShipType
    get() = PostInstall.type

  companion object {
    val logger: KLogger = KLoggers.logger(PostInstallationWorkspaceShipLauncher::class)
  }
}
