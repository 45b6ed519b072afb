// Stand-in for the usage-statistics event schema (com.jetbrains.fus.reporting.schema): groups,
// typed fields and the events registered in a group.
package com.jetbrains.fus.reporting.schema

open class EventField<T>(val name: String)

class LongEventField(name: String) : EventField<Long>(name)

class StringEventField(name: String) : EventField<String>(name)

object EventFields {
  fun Long(name: String): LongEventField = LongEventField(name)
  fun String(name: String): StringEventField = StringEventField(name)
}

class EventId2<A, B>(val group: EventLogGroup, val eventId: String, val field1: EventField<A>, val field2: EventField<B>)

class EventLogGroup(val id: String, val version: Int, val type: Type) {
  enum class Type { COUNTER, STATE }

  private val events = mutableMapOf<String, List<EventField<*>>>()

  /** The events of this group with the fields each carries, in order. */
  val registeredEvents: Map<String, List<EventField<*>>> get() = events

  fun <A, B> registerEvent(eventId: String, field1: EventField<A>, field2: EventField<B>): EventId2<A, B> {
    require(eventId !in events) { "event $eventId is already registered in $id" }
    events[eventId] = listOf(field1, field2)
    return EventId2(this, eventId, field1, field2)
  }
}
