/*
 * Adapts a scope-only body to the scope-and-FusApi function shape by ignoring the FusApi argument
 * on each call.
 */
package fleet.ship.desktop

import fleet.reporting.fus.api.FusApi
import kotlinx.coroutines.CoroutineScope

private class WithFusApisBody(
  private val body: suspend (CoroutineScope) -> Unit,
) : suspend (CoroutineScope, FusApi) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, fusApi: FusApi): Unit {
    body(scope)
  }
}
