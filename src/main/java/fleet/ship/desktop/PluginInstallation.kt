package fleet.ship.desktop

import fleet.frontend.FrontendPluginsMode
import fleet.kernel.Kernel
import kotlinx.coroutines.CoroutineScope

interface PluginInstallation {
  /**
   * Separate gives frontend and workspace their own kernels; ShortCircuit shares one kernel
   * between them.
   */
  sealed interface Mode {
    data object Separate : Mode
    data class ShortCircuit(val commonKernel: Kernel) : Mode
  }

  suspend fun workspacePluginInstallation(body: suspend CoroutineScope.() -> Unit)

  suspend fun frontendPluginInstallation(
    frontendPluginsMode: FrontendPluginsMode,
    body: suspend CoroutineScope.() -> Unit,
  )
}
