// Stand-in for the UI framework's rendering context (noria). A renderer is not rebuilt here: a
// render pass calls the content functions, which keep their state with `remember`.
package noria

import java.util.concurrent.ConcurrentHashMap
import noria.windowManagement.api.WindowManager

class NoriaContext(val windowManager: WindowManager) {
  private val remembered = ConcurrentHashMap<Any, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> remember(key: Any, init: () -> T): T = remembered.computeIfAbsent(key) { init() } as T
}
