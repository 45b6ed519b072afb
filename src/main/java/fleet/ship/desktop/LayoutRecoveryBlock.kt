/*
 * Innermost step of the desktop startup chain: wraps the frontend run in withLayoutRecovery and
 * hands every other argument unchanged to withPersistShipFrontend, which receives the caller's
 * body. recoverLayout goes only to withLayoutRecovery and is not forwarded further.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.frontend.layout.recovery.withLayoutRecovery
import fleet.frontend.ui.root.WindowTestData
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

suspend fun CoroutineScope.layoutRecoveryBlock(
  recoverLayout: Boolean,
  persistShip: Boolean,
  windowManager: WindowManager,
  body: suspend CoroutineScope.(Ship) -> Unit,
  renderLoop: RenderLoop,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>,
): Unit = withLayoutRecovery(recoverLayout) {
  // Runs inside the lambda given to withLayoutRecovery, so the whole frontend run, body included,
  // happens while that call is active.
  withPersistShipFrontend(
    persistShip = persistShip,
    windowManager = windowManager,
    body = body,
    renderLoop = renderLoop,
    testDataRegistry = testDataRegistry,
    testTreeStateFlow = testTreeStateFlow
  )
}
