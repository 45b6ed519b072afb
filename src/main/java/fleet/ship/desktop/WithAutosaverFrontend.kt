/*
 * Wraps the frontend scope in withDocumentAutosaver, so the ship is built and the body runs inside
 * whatever that call sets up.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.dock.api.ShipState
import fleet.frontend.ui.root.WindowTestData
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

internal suspend fun CoroutineScope.withAutosaverFrontend(
  job: Job,
  body: suspend CoroutineScope.(Ship) -> Unit,
  runningState: StateFlow<ShipState>,
  renderLoop: RenderLoop,
  windowManager: WindowManager,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>
) {
  withDocumentAutosaver {
    // Arguments are forwarded unchanged, in the order withFrontendScope declares, which differs
    // from this function's own parameter order.
    withFrontendScope(body, runningState, renderLoop, windowManager, testDataRegistry, testTreeStateFlow)
  }
}
