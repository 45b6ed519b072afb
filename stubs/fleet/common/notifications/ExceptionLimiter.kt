// Stand-in for the platform's exception limiter (fleet.common.notifications): reports the first
// exceptions, then one overflow report, then nothing.
package fleet.common.notifications

import fleet.util.ExceptionEvent
import java.util.concurrent.atomic.AtomicInteger

abstract class ExceptionLimiter(val maxReported: Int = 10) {
  private val reported = AtomicInteger()

  abstract suspend fun reportException(event: ExceptionEvent)
  abstract suspend fun reportExceptionOverflow(event: ExceptionEvent)

  suspend fun report(event: ExceptionEvent) {
    val n = reported.incrementAndGet()
    when {
      n <= maxReported -> reportException(event)
      n == maxReported + 1 -> reportExceptionOverflow(event)
    }
  }
}
