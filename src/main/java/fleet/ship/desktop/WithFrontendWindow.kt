/*
 * Wraps window in a lambda over a WindowEntity so that root can take it as its window renderer.
 */
package fleet.ship.desktop

import fleet.frontend.layout.WindowEntity
import fleet.frontend.ui.layout.window.window

import noria.NoriaContext

internal fun withFrontendWindow(): NoriaContext.(WindowEntity) -> Unit = { windowEntity ->
  window(windowEntity)
}
