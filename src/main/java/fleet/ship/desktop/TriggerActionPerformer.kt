/*
 * Performs a trigger, parsed from its id, on the parent of the first node found along a path and
 * returns the Propagate value once the action finishes.
 */
package fleet.ship.desktop

import kotlinx.coroutines.CoroutineScope
import noria.model.Propagate
import noria.model.performActionAndWait
import noria.ui.core.FocusNode
import noria.ui.core.actionContext
import noria.ui.core.childrenTransparentByPath

class TriggerActionPerformer(
  private val rootFocusNode: FocusNode.Root,
  private val path: List<String>,
  private val triggerId: String,
) : suspend (CoroutineScope) -> Propagate {
  override suspend fun invoke(scope: CoroutineScope): Propagate {
    // first() and !! make this throw when the path matches no node or that node has no parent.
    val parent = rootFocusNode.childrenTransparentByPath(path).first().parent!!
    return parent.actionContext().performActionAndWait(parseStringToTrigger(triggerId))
  }
}
