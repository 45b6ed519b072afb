// Stand-in for the frontend's layout recovery (fleet.frontend.layout.recovery): the body starts with
// the windows of the recovered layout, or with a fresh main window.
package fleet.frontend.layout.recovery

import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.newWindow
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun withLayoutRecovery(recoverLayout: Boolean, body: suspend CoroutineScope.() -> Unit) {
  change {
    if (!recoverLayout) WindowEntity.all().forEach { it.delete() }
    if (WindowEntity.all().isEmpty()) newWindow()
  }
  coroutineScope(body)
}
