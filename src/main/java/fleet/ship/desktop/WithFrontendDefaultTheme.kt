/*
 * Returns a suspending step that registers the default frontend theme.
 */
package fleet.ship.desktop

import fleet.frontend.theme.registerDefaultTheme

import kotlinx.coroutines.CoroutineScope

internal fun withFrontendDefaultTheme(): suspend CoroutineScope.() -> Unit = {
  registerDefaultTheme()
}
