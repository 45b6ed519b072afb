// Stand-in for the frontend's window (fleet.frontend.ui.layout.window). The window is opened in the
// window manager the first time it renders; its content is an editor whose text input takes typing.
package fleet.frontend.ui.layout.window

import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.rhizomedb.DbContext
import fleet.common.currentWorkspace
import fleet.dock.connectors.Skeleton
import fleet.frontend.layout.WindowEntity
import fleet.frontend.ui.root.LocalWindowIdToReuse
import fleet.frontend.ui.root.WindowTestData
import fleet.frontend.ui.root.localTestDataRegistry
import fleet.kernel.Kernel
import noria.NoriaContext
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.Propagate
import noria.ui.components.TEXT_INPUT_FOCUS_REF_TEST_KEY
import noria.ui.core.FocusNode
import org.slf4j.LoggerFactory

val LocalSkeleton = staticCompositionLocalOf { Skeleton.default() }

private val logger = LoggerFactory.getLogger("fleet.frontend.ui.layout.window")

/** Root > "editor" > text input: typing appends to the input; backspace on the editor deletes from it. */
private fun editorFocusTree(windowId: Long): FocusNode.Root {
  val root = FocusNode.Root()
  val editor = root.transparent("editor")
  val input = editor.transparent(TEXT_INPUT_FOCUS_REF_TEST_KEY)
  input.onAction(CommonTrigger.Typing.id) { context ->
    input.text = (input.text ?: "") + context[CommonDataKeys.typedText].orEmpty()
    logger.info("window {}: text input shows '{}'", windowId, input.text)
    Propagate.STOP
  }
  editor.onAction(CommonTrigger.Backspace.id) {
    input.text = input.text?.dropLast(1)
    logger.info("window {}: text input shows '{}'", windowId, input.text)
    Propagate.STOP
  }
  return root
}

fun NoriaContext.window(windowEntity: WindowEntity) {
  val id = windowEntity.id ?: run {
    val skeleton = LocalSkeleton.current
    val opened = windowManager.openWindow(currentWorkspace()?.name ?: "workspace", skeleton.width, skeleton.height,
                                          LocalWindowIdToReuse.current.getAndSet(null))
    (DbContext.get() as Kernel).changeNow(null) {
      WindowEntity.idAttr.set(windowEntity, opened.id)
      windowEntity.lastFocused = System.currentTimeMillis()
    }
    opened.id
  }
  localTestDataRegistry.current.putIfAbsent(id, remember(id) { WindowTestData(editorFocusTree(id)) })
}
