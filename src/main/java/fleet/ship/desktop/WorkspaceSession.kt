/*
 * Builds the body that runs for a local workspace session inside the plugin installation's
 * workspace scope. It waits for publishing data and then, in one change, starts smart mode if the
 * command asks for it and sets the authorizers. Next it runs the caller's continuation, and it
 * logs shutdown once that returns.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.exists
import fleet.api.WorkspaceId
import fleet.common.AuthorizerSpec
import fleet.common.SmartModeInitiationReason
import fleet.common.waitForWorkspacePublishingData
import fleet.kernel.change
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope

internal fun workspaceSession(
  pluginsInstallation: PluginInstallation,
  cc: suspend (workspace: LocalWorkspace) -> Unit,
  workspaceId: WorkspaceId,
  command: LocalWorkspaceCommand,
): suspend CoroutineScope.(workspace: LocalWorkspace) -> Unit = { localWorkspace ->
  pluginsInstallation.workspacePluginInstallation {
    LocalWorkspace.logger.info { "started local workspace server with id $workspaceId listening on ${localWorkspace.realAddress}" }
    val publishingWorkspaceDataEntity = waitForWorkspacePublishingData()
    change {
      // The exists check guards the case where the entity is gone by the time this transaction
      // runs.
      if (exists(publishingWorkspaceDataEntity)) {
        if (command.enableSmartMode) {
          publishingWorkspaceDataEntity.workspace.startSmartMode(this@change, SmartModeInitiationReason.StartupOption)
        }
        publishingWorkspaceDataEntity.authorizers = listOf(AuthorizerSpec.WaitingList)
      }
    }
    // The session lasts as long as cc does, so the shutdown log only runs after it returns.
    cc(localWorkspace)
    LocalWorkspace.logger.info { "shutting down workspace server with id $workspaceId" }
  }
}
