/*
 * Reads a state flow from a parameter map and mirrors each supervised ship state it emits into a
 * kernel entity, creating the entity or changing the existing one.
 */
package fleet.ship.desktop

import fleet.dock.connectors.SupervisedShipState
import fleet.frontend.connection.SupervisedShipStateEntity
import fleet.kernel.change
import fleet.util.serialization.defaultJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

class SupervisedStateFlowCollector(private val params: Map<String, Any?>) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    Frontend.logger.info { "Received supervised state flow" }
    params["stateFlow"]?.let {
      // A missing "stateFlow" entry or one that is not a StateFlow ends the call without
      // collecting anything.
      val stateFlow = it as? StateFlow<*> ?: return
      // collectLatest drops work on an older state once a newer one arrives; each state is decoded
      // from its toString JSON text.
      stateFlow.collectLatest { state ->
        val data: SupervisedShipState = defaultJson.decodeFromString(SupervisedShipState.serializer(), state.toString())
        change {
          SupervisedShipStateEntity.newOrMutate(this, data)
        }
      }
    }
  }
}
