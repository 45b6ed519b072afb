// Stand-in for the usage-statistics client (fleet.reporting.fus.api). Events are kept and logged
// on this machine, only while the user allows statistics, and only for registered groups; nothing
// is sent anywhere.
package fleet.reporting.fus.api

import com.jetbrains.fus.reporting.schema.EventLogGroup
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.StateFlow
import org.slf4j.LoggerFactory

data class FusEvent(val groupId: String, val groupVersion: Int, val eventId: String, val data: Map<String, Any?>, val machineId: String?)

class FusEventLogger(private val channel: String, private val allowed: StateFlow<Boolean>, private val machineId: String?) {
  private val groups = ConcurrentHashMap<String, EventLogGroup>()
  val events: MutableList<FusEvent> = CopyOnWriteArrayList()

  val registeredGroups: Collection<EventLogGroup> get() = groups.values

  fun register(group: EventLogGroup) {
    groups[group.id] = group
  }

  fun log(group: EventLogGroup, eventId: String, data: Map<String, Any?>) {
    check(groups[group.id] === group) { "event group ${group.id} is not registered on the $channel channel" }
    require(eventId in group.registeredEvents) { "event $eventId is not registered in ${group.id}" }
    if (!allowed.value) return
    val event = FusEvent(group.id, group.version, eventId, data, machineId)
    events.add(event)
    LoggerFactory.getLogger(FusEventLogger::class.java).info("[{}] {}", channel, event)
  }
}

class FusApi(val kind: String, val endpoint: String, val eventLogger: FusEventLogger)
