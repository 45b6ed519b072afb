/*
 * Loads frontend plugins by launching three steps inside the span "frontendPluginsLoading":
 * resolving the plugins config, marking the applied config trusted, and creating the FUS config,
 * which may quit.
 */
package fleet.ship.desktop

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.markAppliedConfigTrusted
import fleet.frontend.createFusConfigAndQuitIfNeeded
import fleet.frontend.pluginsConfigResolution
import fleet.tracing.spannedScope
import kotlinx.coroutines.launch

suspend fun loadFrontendPlugins(pluginsMode: PluginConfigResolutionMode,
                                provideMarketplaceRepository: Boolean) {
  // the three steps run concurrently inside one traced scope
  spannedScope("frontendPluginsLoading") {
    launch {
      // Only this step uses the caller's arguments; the other two take none.
      pluginsConfigResolution(pluginsMode, provideMarketplaceRepository)
    }
    launch {
      markAppliedConfigTrusted()
    }
    launch {
      createFusConfigAndQuitIfNeeded()
    }
  }
}
