/*
 * Starts the frontend render loop with its frame clock and splits the work into a rendering side
 * and a setup side. The rendering side gets the theme, kernel, analytics, latency hooks and
 * composition locals. The setup side gets the ship parameters, window manager, persistence flags
 * and the caller's body. A new window test data registry is made on each call, and the same map
 * instance goes to both sides. The UI only receives the registry as a composition local in test
 * mode. Otherwise the rendering side gets an empty set of extra provided values.
 */
package fleet.ship.desktop

import androidx.compose.runtime.ProvidedValue
import fleet.api.HostId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.Ship
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.connectors.Skeleton
import fleet.frontend.fus.FleetWorkspaceAnalytics
import fleet.frontend.ui.root.WindowTestData
import fleet.frontend.ui.root.localTestDataRegistry
import fleet.kernel.Kernel
import fleet.preferences.isFleetTestMode
import fleet.reporting.fus.api.FusApi
import fleet.ship.LocalFsd
import fleet.tracing.runtime.Span
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonPrimitive
import noria.model.Theme
import noria.ui.loop.withRenderLoopAndFrameClock
import noria.windowManagement.api.WindowManager

internal class WithFrontendRenderLoop(
  private val latencyReporter: ((List<Span>) -> Unit)?,
  private val latencyStatsFlow: Flow<Pair<String, Double>>?,
  private val theme: Theme,
  private val analytics: FleetWorkspaceAnalytics,
  private val preferredRenderingApi: JsonPrimitive?,
  private val fusApi: FusApi,
  private val skeleton: Skeleton,
  private val selectedThemeState: SelectedThemeState,
  private val windowIdToReuse: Long?,
  private val compositionLocals: Set<ProvidedValue<*>>,
  private val mdc: Map<String, String>,
  private val kernel: Kernel,
  private val localFsd: LocalFsd,
  private val shipParams: Any,
  private val shipScope: ShipScope,
  private val shipId: ShipId,
  private val frontendHostId: HostId,
  private val isRemote: Boolean,
  private val pluginsMode: PluginConfigResolutionMode,
  private val provideMarketplaceRepository: Boolean,
  private val recoverLayout: Boolean,
  private val persistShip: Boolean,
  private val windowManager: WindowManager,
  private val body: suspend CoroutineScope.(Ship) -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // A concurrent map is used because this one instance is handed to both the render function and
    // the setup body below.
    val testDataRegistry = ConcurrentHashMap<Long, WindowTestData>()
    // the test data registry is only exposed to the UI in test mode
    val testDataRegistryProvidedValue = if (isFleetTestMode()) {
      setOf(localTestDataRegistry.provides(testDataRegistry))
    }
    else emptySet()

    withRenderLoopAndFrameClock(
      renderFn = FrontendRenderContent(latencyStatsFlow, theme, analytics, preferredRenderingApi, fusApi, skeleton, selectedThemeState, windowIdToReuse, scope, testDataRegistryProvidedValue, compositionLocals, mdc, kernel, latencyReporter),
      body = TestTreeSetup(testDataRegistry, localFsd, shipParams, shipScope, shipId, frontendHostId, isRemote, pluginsMode, provideMarketplaceRepository, recoverLayout, persistShip, windowManager, body)
    )
  }
}
