package fleet.ship.desktop

import fleet.dock.api.ShipState
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

// Shares the queried ship state as a StateFlow in [stateScope] and runs [body] with it.
internal suspend fun CoroutineScope.runningStateBody(
  body: suspend CoroutineScope.(runningStateFlow: StateFlow<ShipState>) -> Unit,
  persistShip: Boolean,
  stateScope: CoroutineScope,
) {
  // stateIn suspends until the first match arrives, so body only starts once a running ship state
  // exists; sharing lives in stateScope, not this scope.
  body(
    this,
    RunningShipStateFlow(
      query { runningState(persistShip) }.matchesFlow()
    ).stateIn(stateScope)
  )
}
