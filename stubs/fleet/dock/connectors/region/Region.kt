// Stand-in for the dock's region settings (fleet.dock.connectors.region): maps a service URL to the
// user's region.
package fleet.dock.connectors.region

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

class RegionUrlMapper(private val region: String) : AbstractCoroutineContextElement(RegionUrlMapper) {
  companion object Key : CoroutineContext.Key<RegionUrlMapper>

  fun map(url: String): String = url.replace("{region}", region)
}

suspend fun requireRegionUrlMapper(): RegionUrlMapper =
  requireNotNull(coroutineContext[RegionUrlMapper]) { "must have a RegionUrlMapper in coroutine context" }
