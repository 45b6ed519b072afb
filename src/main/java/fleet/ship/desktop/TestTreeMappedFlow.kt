/*
 * Turns a stream of render frames into a stream of node maps: collecting it collects the frame
 * flow and routes every frame through a TestTreeMappingCollector bound to the same registry.
 */
package fleet.ship.desktop

import fleet.frontend.ui.root.WindowTestData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import noria.ui.core.TestNode
import noria.ui.loop.RenderLoop

public class TestTreeMappedFlow(
  private val upstream: Flow<RenderLoop.FrameInfo>,
  private val testDataRegistry: Map<Long, WindowTestData>,
) : Flow<Map<Long, List<TestNode>>> {
  override suspend fun collect(collector: FlowCollector<Map<Long, List<TestNode>>>) {
    upstream.collect(
      TestTreeMappingCollector(
        collector,
        testDataRegistry,
      )
    )
  }
}
