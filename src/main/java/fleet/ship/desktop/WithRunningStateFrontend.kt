/*
 * Launches a coroutine in this scope that runs bringFocusedWindowToFront, then runs the autosaver,
 * the frontend scope and the ship body beside it.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.dock.api.ShipState
import fleet.frontend.ui.root.WindowTestData
import fleet.util.async.use
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

internal suspend fun CoroutineScope.withRunningStateFrontend(
  runningState: StateFlow<ShipState>,
  windowManager: WindowManager,
  body: suspend CoroutineScope.(Ship) -> Unit,
  renderLoop: RenderLoop,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>
) {
  // launch returns at once, so window focusing runs concurrently with the body; the Job goes
  // through use, which hands it on to withAutosaverFrontend as job.
  launch { bringFocusedWindowToFront(windowManager) }.use { job ->
    withAutosaverFrontend(job, body, runningState, renderLoop, windowManager, testDataRegistry, testTreeStateFlow)
  }
}
