package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.common.commonInstructionSet
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.DockIdentity
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.Skeleton
import fleet.dock.connectors.dockModuleLayerLoaderKey
import fleet.kernel.plugins.withKernel
import fleet.kernel.rebase.LeaderKernelMiddleware
import fleet.kernel.rebase.encoder
import fleet.preferences.isFleetShortCircuitMode
import fleet.rpc.core.Serialization
import fleet.ship.LocalFsd
import fleet.util.UID
import fleet.workspace.LocalConnection
import fleet.workspace.LocalWorkspace
import fleet.workspace.withServerRequestDispatcher
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

/**
 * What a ship's workspace server and frontend run on, set up as withShipBlock does: the shipId
 * doubles as the workspace id, the dock's host is the frontend's host.
 */
internal class ShipFrontendSetup(
  val workspaceId: WorkspaceId,
  val hostId: HostId,
  val shortCircuit: Boolean,
  val pluginsInstallation: PluginInstallation,
  val connection: LocalConnection,
)

/**
 * Runs [body] with the setup; the kernel and the server connection live only as long as body.
 */
internal suspend fun withShipFrontendSetup(
  shipId: ShipId,
  shipBundle: ShipBundle,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: ModuleLayerLoader,
  body: suspend CoroutineScope.(ShipFrontendSetup) -> Unit,
) {
  /**
   * The ship id must parse as a UID, because it doubles as the workspace id.
   */
  val workspaceId = WorkspaceId(UID.fromString(shipId.id))
  val identity = requireNotNull(coroutineContext[DockIdentity]) { "no DockIdentity on coroutine context" }
  val hostId = HostId(UID.fromString(identity.hostId))
  val shortCircuit = isFleetShortCircuitMode()
  /**
   * Throws if no Serialization is on the context; Dock.context always provides one.
   */
  val serialization = coroutineContext[Serialization]!!
  withKernel(LeaderKernelMiddleware(serialization, encoder(commonInstructionSet))) { commonKernel ->
    val pluginsMode = if (shortCircuit) PluginInstallation.Mode.ShortCircuit(commonKernel) else PluginInstallation.Mode.Separate
    val pluginsInstallation = PluginInstallation(pluginsMode, coordinatesResolution, moduleLayerLoader,
                                                 coroutineContext[dockModuleLayerLoaderKey]?.value, listOf(shipBundle.moduleLayer), shortCircuit)
    withServerRequestDispatcher(serialization) { connection ->
      body(ShipFrontendSetup(workspaceId, hostId, shortCircuit, pluginsInstallation, connection))
    }
  }
}

/**
 * Runs the ship's workspace [server] and, beside it, the frontend on the workspace that the server
 * hands over: a frontend kernel (remote, or short-circuited), the usage statistics channels, then
 * the frontend, whose body installs the frontend plugins and runs the dock's body with the Ship.
 * The server's handover waits for the frontend to end, so the server outlives it.
 */
internal suspend fun withShipFrontend(
  setup: ShipFrontendSetup,
  shipId: ShipId,
  shipBundle: ShipBundle,
  localFsd: LocalFsd,
  shipParams: Any,
  localWorkspaceParams: LocalWorkspaceParams,
  skeleton: Skeleton,
  persistShip: Boolean,
  body: suspend CoroutineScope.(Ship) -> Unit,
  server: suspend CoroutineScope.(cc: suspend (LocalWorkspace) -> Unit) -> Unit,
) = coroutineScope {
  // Completed by the server once its workspace is up. The frontend plugins installer waits on it.
  val localWorkspaceDeferred = CompletableDeferred<LocalWorkspace>()
  // The frontend is started before the server, so it is already waiting when the workspace is
  // handed over.
  val frontend = launch {
    withLocalFrontendKernel(setup.shortCircuit, localWorkspaceDeferred, shipBundle, coroutineContext[Serialization]!!) {
      withFusApis(shipBundle.version) {
        withFrontend(PluginConfigResolutionMode.Default, false, setup.hostId, setup.workspaceId, shipId, shipParams, localFsd, skeleton,
                     persistShip = persistShip) { ship ->
          frontendPluginsInstaller(setup.pluginsInstallation, localWorkspaceDeferred, localWorkspaceParams, body, ship)
        }
      }
    }
  }
  // The handover completes the deferred and then joins the frontend, so the server keeps running
  // until the frontend ends.
  server { workspace ->
    localWorkspaceDeferred.complete(workspace)
    frontend.join()
  }
}
