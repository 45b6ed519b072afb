// Stand-in for the window manager's helpers (noria.windowManagement.extensions).
package noria.windowManagement.extensions

import kotlin.coroutines.CoroutineContext
import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager

fun CoroutineContext.getWindowManager(): WindowManager = checkNotNull(this[WindowManager]) { "no WindowManager on coroutine context" }

val CoroutineContext.fileManager: FileManager get() = getWindowManager().fileManager

fun WindowManager.putQuitHandler(id: String, handler: suspend () -> Unit) {
  quitHandlers[id] = handler
}

fun WindowManager.removeQuitHandler(id: String) {
  quitHandlers.remove(id)
}
