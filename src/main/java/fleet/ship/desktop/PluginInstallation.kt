/*
 * Builds a PluginInstallation that loads the workspace and frontend plugin layers either
 * independently or through a shared pipeline. In Separate mode, each method calls
 * pluginsInstallation with its own resolved configs and its own layers. Each selector context in
 * that mode carries the caller's coroutine context. In ShortCircuit mode, the frontend call
 * publishes its coroutine context through a deferred and feeds the frontend's resolved configs
 * into a shared flow. The workspace call waits for that context and then installs from the flow,
 * with selector contexts for both layer groups. So workspacePluginInstallation cannot progress
 * until frontendPluginInstallation has been called.
 */
package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.bundles.ResolvedPluginsConfig
import fleet.bundles.frontendLayers
import fleet.bundles.workspaceLayers
import fleet.codecache.ModuleLayerLoader
import fleet.frontend.FrontendPluginsMode
import fleet.frontend.frontendResolvedPluginConfigs
import fleet.kernel.Kernel
import fleet.kernel.KernelMiddleware
import fleet.kernel.plugins.SelectorContext
import fleet.kernel.plugins.pluginsInstallation
import fleet.tracing.spannedScope
import fleet.util.async.use
import fleet.util.modules.ModuleInfo
import fleet.workspace.workspaceResolvedPluginConfigs
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.launch

interface PluginInstallation {
  /**
   * Chooses which of the two implementations the factory below returns.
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

/**
 * Every parameter is captured and passed unchanged to each pluginsInstallation call, so both
 * methods share the same loader, parent layers and async flag.
 */
public fun PluginInstallation(
  mode: PluginInstallation.Mode,
  coordinatesResolution: CoordinatesResolution,
  loader: ModuleLayerLoader,
  dockModuleLayerLoader: ((Any, Set<ModuleInfo>) -> ModuleLayer)?,
  parentLayers: List<ModuleLayer>,
  async: Boolean,
): PluginInstallation {

  return when (mode) {
    PluginInstallation.Mode.Separate -> {
      object : PluginInstallation {
        override suspend fun workspacePluginInstallation(body: suspend CoroutineScope.() -> Unit) =
          pluginsInstallation(
            resolvedPluginConfigs = workspaceResolvedPluginConfigs(),
            coordinatesResolution = coordinatesResolution,
            loader = loader,
            dockModuleLayerLoader = dockModuleLayerLoader,
            parentLayers = parentLayers,
            selectorContexts = workspaceLayers.associateWith { SelectorContext(KernelMiddleware.Identity, currentCoroutineContext()) },
            optionalLayers = workspaceLayers,
            async = async,
            body = body
          )

        override suspend fun frontendPluginInstallation(frontendPluginsMode: FrontendPluginsMode, body: suspend CoroutineScope.() -> Unit) =
          pluginsInstallation(
            resolvedPluginConfigs = frontendResolvedPluginConfigs(),
            coordinatesResolution = coordinatesResolution,
            loader = loader,
            dockModuleLayerLoader = dockModuleLayerLoader,
            parentLayers = parentLayers,
            selectorContexts = frontendLayers.associateWith { SelectorContext(KernelMiddleware.Identity, currentCoroutineContext()) },
            optionalLayers = frontendLayers,
            async = async,
            body = body
          )
      }
    }
    is PluginInstallation.Mode.ShortCircuit -> {
      val frontendContextDeferred = CompletableDeferred<CoroutineContext>()
      // Replay 1 with DROP_OLDEST means emit never suspends, and a collector that subscribes later
      // still gets the most recent config.
      val resolvedConfigFlow = MutableSharedFlow<ResolvedPluginsConfig>(1, 1, BufferOverflow.DROP_OLDEST)
      object : PluginInstallation {
        override suspend fun workspacePluginInstallation(body: suspend CoroutineScope.() -> Unit) = spannedScope("workspacePluginInstallation") {
          // Suspends until frontendPluginInstallation completes the deferred; if the frontend
          // method is never called, this waits indefinitely.
          val frontendCoroutineContext = frontendContextDeferred.await()
          pluginsInstallation(
            resolvedPluginConfigs = resolvedConfigFlow,
            coordinatesResolution = coordinatesResolution,
            loader = loader,
            dockModuleLayerLoader = dockModuleLayerLoader,
            parentLayers = parentLayers,
            selectorContexts = (workspaceLayers + frontendLayers).mapNotNull { layer -> layer to SelectorContext(KernelMiddleware.Identity, currentCoroutineContext() + frontendCoroutineContext) }.toMap(),
            optionalLayers = workspaceLayers,
            async = async,
            body = body
          )
        }

        override suspend fun frontendPluginInstallation(frontendPluginsMode: FrontendPluginsMode, body: suspend CoroutineScope.() -> Unit) {
          // Only the first call sets the context; later calls leave the stored value as it was.
          frontendContextDeferred.complete(currentCoroutineContext())
          coroutineScope {
            // A child coroutine forwards every frontend config into the shared flow while body
            // runs.
            val job = launch {
              resolvedConfigFlow.emitAll(frontendResolvedPluginConfigs())
            }
            job.use {
              body()
            }
          }
        }
      }
    }
  }
}
