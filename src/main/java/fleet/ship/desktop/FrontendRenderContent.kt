/*
 * Builds the UI of a frontend window when invoked with a NoriaContext. It looks up the plugin
 * scope of FrontendUiPlugin and passes the values captured by the constructor down the tree as
 * composition locals. Inside those locals it applies the MDC map, then the kernel, then runs the
 * frontend root. Callers add their own provided values through the two sets.
 */
package fleet.ship.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.platform.LocalFileManager
import fleet.compose.theme.LocalAnalytics
import fleet.compose.theme.LocalPreferredRenderingApi
import fleet.compose.theme.LocalResourceReader
import fleet.compose.theme.LocalTheme
import fleet.compose.theme.text.LocalTextMatching
import fleet.dock.api.SelectedThemeState
import fleet.dock.connectors.Skeleton
import fleet.frontend.fus.FleetWorkspaceAnalytics
import fleet.frontend.LocalPluginScope
import fleet.frontend.ui.FrontendUiPlugin
import fleet.frontend.ui.components.withMdc
import fleet.frontend.ui.db.withKernel
import fleet.frontend.ui.fus.LocalFusApiNoria
import fleet.frontend.ui.layout.window.LocalSkeleton
import fleet.frontend.ui.root.WindowTestData
import fleet.frontend.ui.root.LocalSelectedThemeState
import fleet.frontend.ui.root.LocalWindowIdToReuse
import fleet.kernel.Kernel
import fleet.kernel.plugins.findPluginScope
import fleet.reporting.fus.api.FusApi
import fleet.tracing.runtime.Span
import fleet.util.AtomicRef
import frontend.icons.FrontendResourceReader
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonPrimitive
import noria.NoriaContext
import noria.model.Theme
import noria.ui.util.LatencyReporter
import noria.ui.util.LatencyStats
import noria.ui.util.LocalLatencyReporter
import noria.ui.util.LocalLatencyStats
import noria.windowManagement.extensions.fileManager

class FrontendRenderContent(
  private val latencyStatsFlow: Flow<Pair<String, Double>>?,
  private val theme: Theme,
  private val analytics: FleetWorkspaceAnalytics,
  private val preferredRenderingApi: JsonPrimitive?,
  private val fusApi: FusApi,
  private val skeleton: Skeleton,
  private val selectedThemeState: SelectedThemeState,
  private val windowIdToReuse: Long?,
  private val quitHandlerScope: CoroutineScope,
  private val testDataRegistryValues: Set<ProvidedValue<ConcurrentHashMap<Long, WindowTestData>>>,
  private val compositionLocals: Set<ProvidedValue<*>>,
  private val mdc: Map<String, String>,
  private val kernel: Kernel,
  private val latencyReporter: ((List<Span>) -> Unit)?
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    with(context) {
      // Looked up on each invocation from the context's plugin registry, not passed in.
      val pluginScope = findPluginScope(FrontendUiPlugin)
      CompositionLocalProvider(
        LocalLatencyReporter provides LatencyReporter { spans -> latencyReporter?.invoke(spans) },
        LocalLatencyStats provides (latencyStatsFlow?.map { (id, latency) -> LatencyStats(id, latency) } ?: emptyFlow()),
        LocalTheme provides theme,
        LocalPluginScope provides pluginScope,
        LocalResourceReader provides FrontendResourceReader(),
        LocalAnalytics provides analytics,
        LocalPreferredRenderingApi provides preferredRenderingApi?.content,
        LocalFusApiNoria provides fusApi,
        LocalSkeleton provides skeleton,
        LocalSelectedThemeState provides selectedThemeState,
        LocalTextMatching provides MinusculeTextMatching,
        LocalWindowIdToReuse provides AtomicRef(
          windowIdToReuse
        ),
        LocalFileManager provides quitHandlerScope.coroutineContext.fileManager,
        *testDataRegistryValues.toTypedArray(),
        *compositionLocals.toTypedArray(),
      ) {
        // MDC is applied outside the kernel context, so it covers everything the root runs.
        withMdc(mdc) {
          withKernel(kernel) {
            withFrontendRoot()(this)
          }
        }
      }
    }
  }
}
