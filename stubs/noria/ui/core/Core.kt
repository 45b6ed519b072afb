// Stand-in for the UI framework's focus tree (noria.ui.core): windows hold a tree of focus nodes;
// transparent nodes carry a test key and are what tests see of a window.
package noria.ui.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import noria.model.DataKey
import noria.model.Propagate

sealed class FocusNode(val parent: FocusNode?) {
  val children: MutableList<FocusNode> = CopyOnWriteArrayList()
  internal val handlers = ConcurrentHashMap<String, (ActionContext) -> Propagate>()

  fun onAction(triggerId: String, handler: (ActionContext) -> Propagate) {
    handlers[triggerId] = handler
  }

  fun transparent(testKey: String): Transparent = Transparent(this, testKey).also { children.add(it) }

  class Root : FocusNode(null)

  /** A node tests can find by its key; a text input keeps its text here. */
  class Transparent(parent: FocusNode, val testKey: String) : FocusNode(parent) {
    @Volatile
    var text: String? = null
  }
}

data class TestNode(val path: List<String>, val text: String?)

data class TestTree(val windows: Map<Long, List<TestNode>>)

class ActionContext(val node: FocusNode, private val data: Map<DataKey<*>, Any> = emptyMap()) {
  fun <T : Any> put(key: DataKey<T>, value: T): ActionContext = ActionContext(node, data + (key to value))

  @Suppress("UNCHECKED_CAST")
  operator fun <T : Any> get(key: DataKey<T>): T? = data[key] as T?
}

fun FocusNode.actionContext(): ActionContext = ActionContext(this)

fun allTransparentNodes(root: FocusNode): List<FocusNode> =
  root.children.flatMap { child -> listOfNotNull(child as? FocusNode.Transparent) + allTransparentNodes(child) }

fun FocusNode.Transparent.toTestNode(): TestNode =
  TestNode(generateSequence(this as FocusNode) { it.parent }.filterIsInstance<FocusNode.Transparent>().map { it.testKey }.toList().reversed(), text)

/** The nodes reached from the root through children with the keys of [path], in order. */
fun FocusNode.Root.childrenTransparentByPath(path: List<String>): List<FocusNode> =
  path.fold(listOf<FocusNode>(this)) { nodes, key ->
    nodes.flatMap { node -> node.children.filter { (it as? FocusNode.Transparent)?.testKey == key } }
  }

/** The first node with [testKey] under the nodes at [path]. */
fun FocusNode.Root.findByPath(path: List<String>, testKey: String): FocusNode? =
  childrenTransparentByPath(path).firstNotNullOfOrNull { node ->
    allTransparentNodes(node).firstOrNull { (it as FocusNode.Transparent).testKey == testKey }
  }
