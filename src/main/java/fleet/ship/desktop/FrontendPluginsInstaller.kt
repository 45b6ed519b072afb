/*
 * Runs frontend plugin installation in FollowWorkspace mode and, inside it, starts the frontend
 * launcher with the given workspace, params, body and ship.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.frontend.FrontendPluginsMode
import fleet.workspace.LocalWorkspace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun frontendPluginsInstaller(pluginsInstallation: PluginInstallation, localWorkspaceDeferred: Deferred<LocalWorkspace>, shipParams: LocalWorkspaceParams, body: suspend CoroutineScope.(Ship) -> Unit, ship: Ship) {
  pluginsInstallation.frontendPluginInstallation(FrontendPluginsMode.FollowWorkspace) {
    frontendPluginsLauncher(localWorkspaceDeferred, shipParams, body, ship)
  }
  // Logged only after frontendPluginInstallation returns normally, so it marks the end of the
  // whole frontend run.
  LocalWorkspaceShipLauncher.logger.debug("terminating frontend")
}
