/*
 * Runs a ship's workspace server inside a kernel and a server request dispatcher, then hands the
 * ship to the caller's body. It reads dock identity, an optional dock module-layer loader and
 * serialization from the coroutine context, and builds a leader kernel from them. It picks a
 * plugin installation mode, then opens the dispatcher and passes its connection to
 * workspaceServerBody inside a saga scope and a tracing span.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.common.commonInstructionSet
import fleet.dock.api.DockIdentity
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.dockModuleLayerLoaderKey
import fleet.kernel.plugins.withKernel
import fleet.kernel.rebase.LeaderKernelMiddleware
import fleet.kernel.rebase.encoder
import fleet.kernel.sagaScope
import fleet.preferences.isFleetShortCircuitMode
import fleet.rpc.core.Serialization
import fleet.ship.LocalFsd
import fleet.tracing.spannedScope
import fleet.util.UID
import fleet.workspace.withServerRequestDispatcher

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.withShipBlock(
  shipId: ShipId,
  shipBundle: ShipBundle,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: ModuleLayerLoader,
  localFsd: LocalFsd,
  shipParams: SupervisorShipParams,
  body: suspend CoroutineScope.(Ship) -> Unit,
) {
  // The workspace id is derived from the ship id string, so shipId.id must parse as a UID.
  val workspaceId = WorkspaceId(UID.fromString(shipId.id))
  // Throws IllegalArgumentException when the caller's context carries no DockIdentity.
  val identity = requireNotNull(coroutineContext[DockIdentity]) { "no DockIdentity on coroutine context" }
  // Null when no dock loader is on the context; the null is passed on to PluginInstallation.
  val dockModuleLayerLoader = coroutineContext[dockModuleLayerLoaderKey]?.value
  val hostId = HostId(UID.fromString(identity.hostId))
  val shortCircuit = isFleetShortCircuitMode()
  // Throws NullPointerException when no Serialization element is present.
  val serialization = coroutineContext[Serialization]!!
  val commonKernelMiddleware = LeaderKernelMiddleware(serialization, encoder(commonInstructionSet))
  withKernel(commonKernelMiddleware) { commonKernel ->
    val pluginsMode = if (shortCircuit) {
      // Only short-circuit mode is given the common kernel; Separate mode carries none.
      PluginInstallation.Mode.ShortCircuit(commonKernel)
    }
    else {
      PluginInstallation.Mode.Separate
    }
    val pluginsInstallation  = PluginInstallation(
      pluginsMode,
      coordinatesResolution,
      moduleLayerLoader,
      dockModuleLayerLoader,
      listOf(shipBundle.moduleLayer),
      shortCircuit
    )
    // serialization is taken from the kernel scope's context
    withServerRequestDispatcher(coroutineContext[Serialization]!!) { connection ->
      sagaScope {
        spannedScope("withWorkspaceServerAsync") {
          workspaceServerBody(
            shipId,
            workspaceId,
            localFsd,
            hostId,
            shipBundle,
            connection,
            pluginsInstallation,
            shortCircuit,
            shipParams,
            body
          )
        }
      }
    }
  }
}
