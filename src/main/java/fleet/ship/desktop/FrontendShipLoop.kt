package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.dock.api.ShipState
import fleet.frontend.ui.root.WindowTestData
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

/**
 * Builds the ship, runs the body on it, then stops the render loop, also when the body throws or is
 * cancelled; the exception then propagates to the caller.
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
  try {
    body(ship)
  }
  finally {
    withContext(NonCancellable) { renderLoop.stopAndJoin() }
  }
}
