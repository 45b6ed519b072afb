// Stand-in for the editor platform's logging context helpers (fleet.util.logging.slf4j).
package fleet.util.logging.slf4j

import kotlinx.coroutines.slf4j.MDCContext
import org.slf4j.MDC

object FleetMDC {
  /** The logging context of one ship: the caller's entries plus the ship and workspace ids. */
  fun forWorkspace(shipId: String, workspaceId: String): MDCContext =
    MDCContext((MDC.getCopyOfContextMap() ?: emptyMap()) + mapOf("shipId" to shipId, "workspaceId" to workspaceId))
}
