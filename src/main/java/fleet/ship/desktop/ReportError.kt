/*
 * Forwards a decoded error to the ship's exception limiter. When decoding yielded null, it instead
 * posts an error notification and then throws, so the caller also sees the failure.
 */
package fleet.ship.desktop

import fleet.frontend.notifications.createErrorNotification
import fleet.kernel.change
import fleet.util.ExceptionEvent
import fleet.util.LogErrorHolder

internal suspend fun reportError(errorInfo: LogErrorHolder?, frontendShip: FrontendShip) {
  if (errorInfo != null) {
    frontendShip.exceptionLimiter.report(ExceptionEvent(errorInfo.throwable, errorInfo.logMessage))
    return
  }

  // The error could not be decoded: tell the user, then fail
  change {
    createErrorNotification("Error notifications are broken")
  }
  // Thrown after the change block, so the notification is created before the failure propagates.
  throw IllegalArgumentException("Failed to decode error param")
}
