/*
 * Outermost step of this startup chain: starts mirroring local services from localFsd in a
 * background coroutine, then runs the workers step. That step leads on to plugin loading, layout
 * recovery and finally the caller's body. localFsd is used only here; every other argument is
 * forwarded unchanged.
 */
package fleet.ship.desktop

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.frontend.ui.root.WindowTestData
import fleet.ship.LocalFsd
import fleet.util.async.use
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

suspend fun CoroutineScope.localTopologyBlock(
  localFsd: LocalFsd,
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  recoverLayout: Boolean,
  persistShip: Boolean,
  windowManager: WindowManager,
  body: suspend CoroutineScope.(Ship) -> Unit,
  renderLoop: RenderLoop,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>,
) {
  /* Load the local FSD in the background. */
  val localFsdJob = launch {
    // launch returns at once and runs this as a child of the receiver scope, so workersBlock
    // starts without waiting for the mirror to finish.
    mirrorLocalServices(localFsd)
  }
  // The mirror job is passed to use alongside the workers block, so the mirror and the rest of
  // startup run together.
  use(localFsdJob) {
    workersBlock(
      pluginsMode = pluginsMode,
      provideMarketplaceRepository = provideMarketplaceRepository,
      recoverLayout = recoverLayout,
      persistShip = persistShip,
      windowManager = windowManager,
      body = body,
      renderLoop = renderLoop,
      testDataRegistry = testDataRegistry,
      testTreeStateFlow = testTreeStateFlow
    )
  }
}
