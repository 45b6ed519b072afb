// Stand-in for the dock's usage-statistics connectors (fleet.dock.connectors.fus): the channels,
// the user's consent flows, and logging of an event of a registered group.
package fleet.dock.connectors.fus

import com.jetbrains.fus.reporting.schema.EventId2
import fleet.dock.api.DockContextKey
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.api.FusEventLogger
import fleet.util.UID
import kotlinx.coroutines.flow.StateFlow

enum class FusApiKind {
  Main, Ai;

  val contextKey: DockContextKey<FusApi> = DockContextKey("fusApi:$name")
}

val mainFusAllowedStateFlow = DockContextKey<StateFlow<Boolean>>("mainFusAllowed")
val aiFusAllowedStateFlow = DockContextKey<StateFlow<Boolean>>("aiFusAllowed")

/** A custom rule that validates the values of an event field, found by its id. */
interface ValidationRule {
  val ruleId: String

  fun accepts(value: String): Boolean
}

fun <A, B> logDock(event: EventId2<A, B>, logger: FusEventLogger, workspaceUid: UID, a: A, b: B) {
  logger.log(event.group, event.eventId, mapOf("workspace" to workspaceUid.id, event.field1.name to a, event.field2.name to b))
}
