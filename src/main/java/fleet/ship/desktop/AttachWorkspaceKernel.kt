/*
 * Waits for the local workspace to finish starting, then stores its kernel in a new
 * WorkspaceKernelEntity inside a database change.
 */
package fleet.ship.desktop

import fleet.frontend.ui.internal.WorkspaceKernelEntity
import fleet.kernel.change
import fleet.workspace.LocalWorkspace

import kotlinx.coroutines.Deferred

internal suspend fun attachWorkspaceKernel(localWorkspaceDeferred: Deferred<LocalWorkspace>) {
  val workspaceKernel = localWorkspaceDeferred.await().kernel
  change {
    new(WorkspaceKernelEntity::class) {
      kernel = workspaceKernel
    }
  }
}
