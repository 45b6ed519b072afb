/*
 * Runs the plugins step inside withWorkers, between the local topology step that calls this
 * function and the plugin-loading step it calls. No argument is read here; all are forwarded
 * unchanged to pluginsWorkerBlock.
 */
package fleet.ship.desktop

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.frontend.ui.root.WindowTestData
import fleet.kernel.plugins.withWorkers
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

suspend fun CoroutineScope.workersBlock(
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  recoverLayout: Boolean,
  persistShip: Boolean,
  windowManager: WindowManager,
  body: suspend CoroutineScope.(Ship) -> Unit,
  renderLoop: RenderLoop,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>,
): Unit = withWorkers {
  // Called from the lambda passed to withWorkers, so the plugin load and the frontend run that
  // follow take place while that call is still active.
  pluginsWorkerBlock(
    pluginsMode = pluginsMode,
    provideMarketplaceRepository = provideMarketplaceRepository,
    recoverLayout = recoverLayout,
    persistShip = persistShip,
    windowManager = windowManager,
    body = body,
    renderLoop = renderLoop,
    testDataRegistry = testDataRegistry,
    testTreeStateFlow = testTreeStateFlow
  )
}
