// Stand-in for the platform's usage-statistics contributions (fleet.common.fus).
package fleet.common.fus

import com.jetbrains.fus.reporting.schema.EventLogGroup
import fleet.common.FusApiEntity
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.ValidationRule
import fleet.kernel.plugins.ContributionScope
import java.util.ServiceLoader

/** Registers the group on the channel of [kind], now and on channels opened later in this store. */
@Suppress("UNCHECKED_CAST")
fun ContributionScope.eventLogGroup(group: () -> EventLogGroup, kind: FusApiKind) {
  (db.meta.computeIfAbsent("fusGroups") { java.util.concurrent.CopyOnWriteArrayList<Pair<FusApiKind, EventLogGroup>>() }
    as MutableList<Pair<FusApiKind, EventLogGroup>>).add(kind to group())
  FusApiEntity.all().filter { it.kind == kind }.forEach { it.api.eventLogger.register(group()) }
}

/** The custom validation rules that the class path provides as services. */
fun customValidatorsById(ruleId: String): ValidationRule? =
  ServiceLoader.load(ValidationRule::class.java, ValidationRule::class.java.classLoader).firstOrNull { it.ruleId == ruleId }
