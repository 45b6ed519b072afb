/*
 * Turns exceptions passed on by the limiter into notifications, each created inside a kernel
 * change block: a single event becomes an exception notification tied to the commands scope, while
 * an overflow event produces a limit notification quoting maxReported.
 */
package fleet.ship.desktop

import fleet.common.notifications.ExceptionLimiter
import fleet.frontend.notifications.exceptions.createExceptionLimitNotification
import fleet.frontend.notifications.exceptions.createExceptionNotification
import fleet.kernel.change
import fleet.util.ExceptionEvent
import kotlinx.coroutines.CoroutineScope

internal class FrontendShipExceptionLimiter(private val commandsScope: CoroutineScope) : ExceptionLimiter() {
  override suspend fun reportException(event: ExceptionEvent) {
    change {
      createExceptionNotification(commandsScope, event)
    }
  }

  override suspend fun reportExceptionOverflow(event: ExceptionEvent) {
    change {
      // The overflow notice carries no details of the event; its text only states the cap
      // inherited from ExceptionLimiter.
      createExceptionLimitNotification("Exception notifications stopped",
                                       "Exceptions limit reached: $maxReported")
    }
  }
}
