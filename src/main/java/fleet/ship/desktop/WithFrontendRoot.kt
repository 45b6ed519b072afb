/*
 * Returns a Noria builder that renders the root with the withFrontendWindow renderer.
 */
package fleet.ship.desktop

import fleet.frontend.ui.root.root

import noria.NoriaContext

internal fun withFrontendRoot(): NoriaContext.() -> Unit = {
  root(withFrontendWindow())
}
