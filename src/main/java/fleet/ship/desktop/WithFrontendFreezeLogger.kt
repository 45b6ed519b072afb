/*
 * Builds a callback taking a context, a duration and a location; the context argument is ignored.
 */
package fleet.ship.desktop

import fleet.api.WorkspaceId
import fleet.dock.connectors.fus.logDock
import fleet.reporting.fus.api.FusApi

import kotlinx.coroutines.CoroutineScope

import kotlin.coroutines.CoroutineContext

// Reports a UI freeze to FUS; reporting failures are only logged.
internal fun withFrontendFreezeLogger(
  spannedScope: CoroutineScope,
  fusApi: FusApi,
  workspaceId: WorkspaceId,
): (CoroutineContext, Long, String) -> Unit = { _, duration, location ->
  spannedScope.runCatching {
    // The event carries the workspace uid, and any exception goes to Frontend.logger instead of
    // propagating to the caller.
    logDock(FreezeReports.freezeEvent, fusApi.eventLogger, workspaceId.uid, duration, location)
  }.onFailure { e ->
    Frontend.logger.error(e)
  }
}
