package fleet.ship.desktop

import fleet.api.HostId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.frontend.ui.root.WindowTestData
import fleet.ship.LocalFsd
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import noria.windowManagement.api.WindowManager

/**
 * Sets up the test tree and delegates to DbStorageSetup.
 */
internal class TestTreeSetup(
  private val testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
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
) : suspend (CoroutineScope) -> Unit {
  /**
   * Setup order is test tree, then db storage, then ship params and local topology, with each
   * stage wrapping the next one.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    // The same testDataRegistry goes to withTestTree and down the chain to localTopologyBlock, so
    // window test data recorded there shows up in the test tree.
    withTestTree(testDataRegistry, DbStorageSetup(
      localFsd = localFsd,
      shipParams = shipParams,
      shipScope = shipScope,
      shipId = shipId,
      frontendHostId = frontendHostId,
      isRemote = isRemote,
      pluginsMode = pluginsMode,
      provideMarketplaceRepository = provideMarketplaceRepository,
      recoverLayout = recoverLayout,
      persistShip = persistShip,
      windowManager = windowManager,
      body = body,
      testDataRegistry = testDataRegistry,
    ))
  }
}
