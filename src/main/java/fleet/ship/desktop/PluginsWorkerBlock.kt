/*
 * Starts frontend plugin loading in a background coroutine and, meanwhile, moves on to the layout
 * recovery step. pluginsMode and provideMarketplaceRepository are read only by the plugin load;
 * the remaining arguments pass through unchanged to layoutRecoveryBlock.
 */
package fleet.ship.desktop

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.frontend.ui.root.WindowTestData
import fleet.util.async.use
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

suspend fun CoroutineScope.pluginsWorkerBlock(
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  recoverLayout: Boolean,
  persistShip: Boolean,
  windowManager: WindowManager,
  body: suspend CoroutineScope.(Ship) -> Unit,
  renderLoop: RenderLoop,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>,
) {
  // Load plugins in the background.
  val pluginsJob = launch {
    // Because launch returns immediately, layoutRecoveryBlock and the caller's body can begin
    // before this load completes.
    loadFrontendPlugins(pluginsMode, provideMarketplaceRepository)
  }

  // The plugin job is handed to use together with the next step, pairing the background load with
  // the frontend run.
  use(pluginsJob) {
    layoutRecoveryBlock(
      recoverLayout = recoverLayout,
      persistShip = persistShip,
      windowManager = windowManager,
      body = body,
      renderLoop = renderLoop,
      testDataRegistry = testDataRegistry,
      testTreeStateFlow = testTreeStateFlow
    )
  }
}
