// Stand-in for the UI framework's render loop (noria.ui.loop). No renderer is rebuilt here: each
// frame, on the UI thread, calls the render function and then announces the frame.
package noria.ui.loop

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import noria.NoriaContext
import noria.windowManagement.extensions.getWindowManager

class RenderLoop internal constructor() : AbstractCoroutineContextElement(RenderLoop) {
  companion object Key : CoroutineContext.Key<RenderLoop>

  data class FrameInfo(val frame: Long)

  private val frames = MutableSharedFlow<FrameInfo>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  val framesFlow: SharedFlow<FrameInfo> get() = frames
  internal lateinit var job: Job

  /** Stops rendering and returns once the last frame is done. */
  suspend fun stopAndJoin() = job.cancelAndJoin()

  internal suspend fun run(context: NoriaContext, renderFn: (NoriaContext) -> Unit) {
    var frame = 0L
    while (true) {
      renderFn(context)
      frames.emit(FrameInfo(frame++))
      delay(16)
    }
  }
}

suspend fun withRenderLoopAndFrameClock(renderFn: (NoriaContext) -> Unit, body: suspend CoroutineScope.() -> Unit) = coroutineScope {
  val renderLoop = RenderLoop()
  val context = NoriaContext(coroutineContext.getWindowManager())
  renderLoop.job = launch(Dispatchers.Main) { renderLoop.run(context, renderFn) }
  try {
    withContext(renderLoop) { coroutineScope(body) }
  }
  finally {
    renderLoop.stopAndJoin()
  }
}
