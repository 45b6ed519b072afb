/*
 * Launches the supervisor ship, which may only run under the fixed supervisorShipId. withShip
 * checks the id, logs the parameters and then runs withShipBlock inside a coroutine context that
 * carries its own name and StartupBarrier. It logs termination once that block returns.
 */
package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.supervisorShipId
import fleet.kernel.StartupBarrier
import fleet.ship.LocalFsd
import fleet.ship.TypedShipLauncher
import fleet.util.async.coroutineNameAppended
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlin.coroutines.coroutineContext

class SupervisorShipLauncher : TypedShipLauncher<SupervisorShipParams> {

  companion object {
    val logger: KLogger = KLoggers.logger(SupervisorShipLauncher::class)
  }

  override val shipType: ShipType
    get() = SupervisorShipParams.type

  override val serializer: KSerializer<SupervisorShipParams> = SupervisorShipParams.serializer()

  override suspend fun withShip(shipParams: SupervisorShipParams,
                                transientShipParams: Map<String, Any?>,
                                shipId: ShipId,
                                localFsd: LocalFsd,
                                coordinatesResolution: CoordinatesResolution,
                                moduleLayerLoader: ModuleLayerLoader,
                                shipBundle: ShipBundle,
                                body: suspend CoroutineScope.(Ship) -> Unit)
  {
    // Any other id fails with IllegalArgumentException before anything is logged or started.
    require(shipId == supervisorShipId) {
      "Supervisor is a singleton and can only be launched with id $supervisorShipId"
    }
    logger.info { "starting frontend with $shipParams" }
    // The caller's coroutine name gets "frontend <id>" appended. A StartupBarrier built on a fresh
    // Job is added for the duration of the block.
    withContext(
      context = coroutineContext.coroutineNameAppended("frontend $shipId") + StartupBarrier(Job())
    ) {
      // withContext suspends until withShipBlock completes, so withShip lasts as long as the ship
      // block, including the caller's body.
      withShipBlock(shipId,
                    shipBundle,
                    coordinatesResolution,
                    moduleLayerLoader,
                    localFsd,
                    shipParams,
                    body)

    }
    // Reached only after withShipBlock returns; if it throws, this line is skipped.
    logger.debug("ship terminated")
  }

}
