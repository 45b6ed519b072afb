// Stand-in for the desktop window manager (noria.windowManagement.api). No windows are drawn: it
// keeps the open windows, which one is in front, and the quit handlers of the ships; what a user
// would see is logged.
package noria.windowManagement.api

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import org.slf4j.LoggerFactory

/** Shows files to the user in the system's file manager. */
class FileManager {
  fun reveal(path: Path) = WindowManager.logger.info("reveal {} in the file manager", path)
}

class WindowManager : AbstractCoroutineContextElement(WindowManager) {
  companion object Key : CoroutineContext.Key<WindowManager> {
    internal val logger = LoggerFactory.getLogger(WindowManager::class.java)
  }

  data class Window(val id: Long, val title: String, val width: Float, val height: Float)

  private val ids = AtomicLong(1)
  val windows: MutableMap<Long, Window> = ConcurrentHashMap()
  internal val quitHandlers = ConcurrentHashMap<String, suspend () -> Unit>()
  val fileManager = FileManager()

  @Volatile
  var frontWindowId: Long? = null
    private set

  /** Opens a window, under [reuseId] when the dock hands one over. */
  fun openWindow(title: String, width: Float, height: Float, reuseId: Long? = null): Window {
    val window = Window(reuseId ?: ids.getAndIncrement(), title, width, height)
    windows[window.id] = window
    frontWindowId = window.id
    logger.info("window {} opened: '{}' {}x{}", window.id, title, width, height)
    return window
  }

  fun bringToFront(id: Long) {
    require(id in windows) { "no window $id" }
    frontWindowId = id
    logger.info("window {} brought to front", id)
  }

  /** What the menu's Quit does: every ship's quit handler runs. */
  suspend fun quit() {
    quitHandlers.values.forEach { it() }
  }
}
