/*
 * Gets the ship's running state from withRunningState, chosen by persistShip, and then starts the
 * frontend chain with it.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.dock.api.ShipState
import fleet.frontend.ui.root.WindowTestData
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

internal suspend fun CoroutineScope.withPersistShipFrontend(
  persistShip: Boolean,
  windowManager: WindowManager,
  body: suspend CoroutineScope.(Ship) -> Unit,
  renderLoop: RenderLoop,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>
) {
  // runningState exists only inside this block, so every later step, down to frontendShip,
  // receives it as a parameter rather than creating its own.
  withRunningState(persistShip) { runningState: StateFlow<ShipState> ->
    withRunningStateFrontend(runningState, windowManager, body, renderLoop, testDataRegistry, testTreeStateFlow)
  }
}
