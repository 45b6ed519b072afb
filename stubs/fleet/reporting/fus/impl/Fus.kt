// Stand-in for the usage-statistics runtime (fleet.reporting.fus.impl): opens one channel for the
// body, with the dock's consent flow, region and machine id.
package fleet.reporting.fus.impl

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.ValidationRule
import fleet.dock.connectors.region.RegionUrlMapper
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.api.FusEventLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/** Finds a custom rule by id and keeps it only when [accept] allows it. */
class CustomRuleProducer<T : Any>(private val find: (String) -> T?, private val accept: (T) -> Boolean) {
  fun produce(ruleId: String): T? = find(ruleId)?.takeIf(accept)
}

suspend fun <T> withFus(
  httpClientApi: HttpClientApi,
  regionUrlMapper: RegionUrlMapper,
  dockPaths: DockPaths,
  version: String,
  allowed: StateFlow<Boolean>,
  kind: FusApiKind,
  ruleProducer: CustomRuleProducer<ValidationRule>,
  machineIdGenerator: (String, String) -> String?,
  body: suspend CoroutineScope.() -> T,
): T {
  val machineId = machineIdGenerator(dockPaths.home.toString(), kind.name)
  val api = FusApi(kind.name, regionUrlMapper.map("https://{region}.statistics.invalid/$version/${kind.name.lowercase()}"),
                   FusEventLogger(kind.name, allowed, machineId))
  return withContext(DockContextElement(kind.contextKey, api)) { coroutineScope(body) }
}
