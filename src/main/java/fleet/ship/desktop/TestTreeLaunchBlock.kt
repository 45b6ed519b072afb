/*
 * In test mode, keeps the shared test tree current from render frames: node maps are rebuilt per
 * frame on the main dispatcher, sampled every 50 ms, and the latest sample is stored.
 */
package fleet.ship.desktop

import fleet.frontend.ui.root.WindowTestData
import fleet.preferences.isFleetTestMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.sample

import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop

internal suspend fun CoroutineScope.testTreeLaunchBlock(
  testDataRegistry: Map<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>,
) {
  if (isFleetTestMode()) {
    // The caller's context must carry a RenderLoop; without one the non-null assertion throws
    // before anything is collected.
    TestTreeMappedFlow(coroutineContext[RenderLoop]!!.framesFlow, testDataRegistry)
      .flowOn(Dispatchers.Main.immediate)
      .sample(50)
      .collect(TestTreeCollector(testTreeStateFlow))
  }
}
