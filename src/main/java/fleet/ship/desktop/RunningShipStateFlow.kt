/*
 * Adapts a flow of query matches into a flow of ship states by unwrapping each match as it
 * arrives, adding no buffering or filtering of its own.
 */
package fleet.ship.desktop

import fleet.dock.api.ShipState
import fleet.kernel.rete.Match
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RunningShipStateFlow(private val upstream: Flow<Match<ShipState>>) : Flow<ShipState> {
    override suspend fun collect(collector: FlowCollector<ShipState>) {
        upstream.collect(
            object : FlowCollector<Match<ShipState>> {
                override suspend fun emit(value: Match<ShipState>) {
                    collector.emit(value.value)
                }
            }
        )
    }
}
