/*
 * For every render frame, rebuilds a map from each registry key to test nodes made from that
 * entry's transparent focus nodes and passes it downstream; the frame's own contents are never
 * read.
 */
package fleet.ship.desktop

import fleet.frontend.ui.root.WindowTestData

import kotlinx.coroutines.flow.FlowCollector

import noria.ui.core.FocusNode
import noria.ui.core.TestNode
import noria.ui.core.allTransparentNodes
import noria.ui.core.toTestNode
import noria.ui.loop.RenderLoop

public class TestTreeMappingCollector(
  private val downstream: FlowCollector<Map<Long, List<TestNode>>>,
  private val testDataRegistry: Map<Long, WindowTestData>,
) : FlowCollector<RenderLoop.FrameInfo> {
  override suspend fun emit(value: RenderLoop.FrameInfo) {
    // The cast relies on allTransparentNodes yielding only FocusNode.Transparent nodes; any other
    // node would raise a ClassCastException.
    downstream.emit(testDataRegistry.mapValues { (_, testData) ->
      allTransparentNodes(testData.rootFocusNode).map { node -> (node as FocusNode.Transparent).toTestNode() }
    })
  }
}
