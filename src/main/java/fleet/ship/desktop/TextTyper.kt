/*
 * Finds a text input under the root focus node by a path and types a string into it, one Typing
 * action per character.
 */
package fleet.ship.desktop

import kotlinx.coroutines.CoroutineScope
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.performAction
import noria.ui.components.TEXT_INPUT_FOCUS_REF_TEST_KEY
import noria.ui.core.FocusNode
import noria.ui.core.actionContext
import noria.ui.core.findByPath

class TextTyper(
  private val rootFocusNode: FocusNode.Root,
  private val path: List<String>,
  private val text: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The cast requires a node at the path; a null result makes it throw.
    val textInputFocusNode = rootFocusNode.findByPath(path, TEXT_INPUT_FOCUS_REF_TEST_KEY) as FocusNode
    // Each character is sent as its own one-character string, so "ab" performs two Typing actions,
    // 'a' then 'b'.
    for (typedChar in text) {
      textInputFocusNode.actionContext().put(CommonDataKeys.typedText, "$typedChar").performAction(CommonTrigger.Typing)
    }
  }
}
