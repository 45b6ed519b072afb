/*
 * Stores each emitted map of test nodes into the shared state flow as a new TestTree, replacing
 * the previous tree instead of merging with it.
 */
package fleet.ship.desktop

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

import noria.ui.core.TestNode
import noria.ui.core.TestTree

internal class TestTreeCollector(
  private val testTreeStateFlow: MutableStateFlow<TestTree>,
) : FlowCollector<Map<Long, List<TestNode>>> {
  override suspend fun emit(value: Map<Long, List<TestNode>>) {
    testTreeStateFlow.value = TestTree(value)
  }
}
