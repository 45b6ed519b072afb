package fleet.ship.desktop

import fleet.api.HostId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.frontend.ui.root.WindowTestData
import fleet.kernel.change
import fleet.ship.LocalFsd
import fleet.ship.withLocalTopology
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

/**
 * Applies the ship params change, then runs localTopologyBlock within the local rpc topology.
 */
internal class LocalTopologySetup(
  private val localFsd: LocalFsd,
  private val shipParams: Any?,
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
  private val renderLoop: RenderLoop,
  private val testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  private val testTreeStateFlow: MutableStateFlow<TestTree>,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope argument is not used here; the change and the topology run in the caller's
   * coroutine.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    // The ship params change is applied in its own change block and finishes before the topology
    // starts, so localTopologyBlock can rely on the params, ship id and frontend host id it
    // records.
    change {
      InitAppEntitiesChange(
        shipParams = shipParams,
        shipScope = shipScope,
        shipId = shipId,
        frontendHostId = frontendHostId,
        localFsd = localFsd,
        isRemote = isRemote,
      )(this)
    }

    // Route, service proxy and invocation handler factory all come from the same localFsd, so the
    // topology uses that instance's local rpc engine.
    val serviceProxy = localFsd.localRpcEngine.serviceProxy
    val invocationHandlerFactory = localFsd.localRpcEngine.invocationHandlerFactory
    val localFsdRoute = localFsd.localFsdRoute

    // The ship body runs inside localTopologyBlock; this call ends only when withLocalTopology
    // returns.
    withLocalTopology(
      localRoute = localFsdRoute,
      serviceProxy = serviceProxy,
      invocationHandlerFactory = invocationHandlerFactory,
      body = { localTopologyBlock(
        localFsd = localFsd,
        pluginsMode = pluginsMode,
        provideMarketplaceRepository = provideMarketplaceRepository,
        recoverLayout = recoverLayout,
        persistShip = persistShip,
        windowManager = windowManager,
        body = body,
        renderLoop = renderLoop,
        testDataRegistry = testDataRegistry,
        testTreeStateFlow = testTreeStateFlow,
      ) },
    )
  }
}
