// Stand-in for the frontend's exception notifications (fleet.frontend.notifications.exceptions).
package fleet.frontend.notifications.exceptions

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.notifications.notify
import fleet.util.ExceptionEvent
import kotlinx.coroutines.CoroutineScope

/** Where in the code something happened, as an event field. */
val STACK_LOCATION = EventFields.String("stackLocation")

fun ChangeScope.createExceptionNotification(scope: CoroutineScope, event: ExceptionEvent) {
  notify("Exception", listOfNotNull(event.message, event.throwable.message).joinToString(": "))
}

fun ChangeScope.createExceptionLimitNotification(title: String, text: String) {
  notify(title, text)
}
