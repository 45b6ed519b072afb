/*
 * Three setup stages nest inside each other to start a ship. TestTreeSetup passes the same
 * testDataRegistry to withTestTree and to DbStorageSetup. DbStorageSetup reads its services from
 * the coroutine context and opens the "db" local storage around LocalTopologySetup.
 * LocalTopologySetup records the ship params in a change block first, then runs localTopologyBlock
 * inside withLocalTopology. Most constructor values pass through unchanged, so a new setting must
 * be added at every level.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.withLocalDbStorage
import fleet.dock.api.LocalStorage
import fleet.dock.api.Ship
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.frontend.core.frontendDbStorageKey
import fleet.frontend.ui.root.WindowTestData
import fleet.rpc.core.Serialization
import fleet.ship.LocalFsd
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

/**
 * Opens the local "db" storage with services taken from the coroutine context, then delegates to LocalTopologySetup.
 */
internal class DbStorageSetup(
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
  private val testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
) : suspend (CoroutineScope, MutableStateFlow<TestTree>) -> Unit {
  /**
   * The test tree flow comes in as an argument and goes to LocalTopologySetup, which cannot get it
   * from its own constructor inputs.
   */
  override suspend fun invoke(scope: CoroutineScope, testTreeStateFlow: MutableStateFlow<TestTree>) {
    // Each lookup uses !!, so this throws NullPointerException unless the caller's context holds a
    // RenderLoop, Serialization and LocalStorage.
    val renderLoop = scope.coroutineContext[RenderLoop]!!
    val serialization = scope.coroutineContext[Serialization]!!
    val storage = scope.coroutineContext[LocalStorage]!!

    // The storage is opened under the name "db" with frontendDbStorageKey, and LocalTopologySetup
    // runs as its body.
    withLocalDbStorage(
      "db",
      frontendDbStorageKey,
      storage,
      serialization,
      LocalTopologySetup(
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
        renderLoop = renderLoop,
        testDataRegistry = testDataRegistry,
        testTreeStateFlow = testTreeStateFlow,
      ),
    )
  }
}
