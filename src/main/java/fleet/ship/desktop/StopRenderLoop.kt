/*
 * Stops the given render loop and suspends until it has finished.
 */
package fleet.ship.desktop

import noria.ui.loop.RenderLoop

suspend fun stopRenderLoop(renderLoop: RenderLoop) {
  renderLoop.stopAndJoin()
}
