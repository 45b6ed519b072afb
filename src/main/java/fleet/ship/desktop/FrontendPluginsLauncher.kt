/*
 * Marks the frontend as existing in a kernel change, then runs the ship launcher while a separate
 * coroutine attaches the workspace kernel.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.kernel.change
import fleet.util.async.use
import fleet.workspace.LocalWorkspace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.frontendPluginsLauncher(localWorkspaceDeferred: Deferred<LocalWorkspace>, shipParams: LocalWorkspaceParams, body: suspend CoroutineScope.(Ship) -> Unit, ship: Ship) {
  LocalWorkspaceShipLauncher.logger.debug("frontend started")
  change { frontendExists() }
  // launch does not suspend, so kernel attachment proceeds concurrently with the ship launcher,
  // which runs as the block passed to use alongside the launched job.
  use(launch { attachWorkspaceKernel(localWorkspaceDeferred) }) {
    shipUseLauncher(shipParams, body, ship)
  }
}
