/*
 * Declares a counter-type statistics group for freezes at version 1 and registers one "freeze"
 * event on it, which carries a Long duration field and a stack location field; callers log freezes
 * through freezeEvent.
 */
package fleet.ship.desktop

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.EventId2
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.fus.reporting.schema.LongEventField
import fleet.frontend.notifications.exceptions.STACK_LOCATION

object FreezeReports {
  val eventGroup: EventLogGroup = EventLogGroup("fleet.freezes", version = 1, type = EventLogGroup.Type.COUNTER)


  private val durationField: LongEventField = EventFields.Long("freezeDuration")

  val freezeEvent: EventId2<Long, String> = eventGroup.registerEvent(eventId = "freeze", durationField, STACK_LOCATION)
}
