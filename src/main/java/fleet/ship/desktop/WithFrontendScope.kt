/*
 * Opens a scope through withCoroutineScope and hands it to frontendShipLoop as the commands scope,
 * the scope the ship is built with.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.dock.api.ShipState
import fleet.frontend.ui.root.WindowTestData
import fleet.util.async.withCoroutineScope
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

internal suspend fun CoroutineScope.withFrontendScope(
  body: suspend CoroutineScope.(Ship) -> Unit,
  runningState: StateFlow<ShipState>,
  renderLoop: RenderLoop,
  windowManager: WindowManager,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>
) {
  // commandsScope goes only to frontendShip; the body and the render loop pass straight through to
  // frontendShipLoop, which stops the render loop when the body ends, throws or is cancelled.
  withCoroutineScope { commandsScope ->
    frontendShipLoop(commandsScope,
                     body,
                     runningState,
                     renderLoop,
                     windowManager,
                     testDataRegistry,
                     testTreeStateFlow)
  }
}
