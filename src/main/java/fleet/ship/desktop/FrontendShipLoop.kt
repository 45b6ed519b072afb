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

/**
 * Builds the ship, runs the body on it, then stops the render loop. If the body throws or is
 * cancelled, stopAndJoin is skipped and the exception propagates to the caller.
 */
internal suspend fun CoroutineScope.frontendShipLoop(
  commandsScope: CoroutineScope,
  body: suspend CoroutineScope.(Ship) -> Unit,
  runningState: StateFlow<ShipState>,
  renderLoop: RenderLoop,
  windowManager: WindowManager,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>
) {
  val ship = frontendShip(
    runningState,
    renderLoop,
    windowManager,
    commandsScope,
    testDataRegistry,
    testTreeStateFlow,
  )

  // The body runs in the caller's scope, so stopAndJoin waits until the body returns.
  body(ship)
  // The render loop is stopped only after the body has completed normally.
  renderLoop.stopAndJoin()
}
