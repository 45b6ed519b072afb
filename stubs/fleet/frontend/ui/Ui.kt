// Stand-in for the frontend's UI core (fleet.frontend.ui): plugin key, quit handling and filter matchers.
package fleet.frontend.ui

import com.intellij.psi.codeStyle.MinusculeMatcher
import fleet.compose.theme.text.Matcher
import fleet.dock.api.DockExit
import fleet.kernel.plugins.Plugin

object FrontendUiPlugin : Plugin.Key<Unit>

/** What quitting from a window does: the dock exits. */
class QuitHandler(private val dockExit: DockExit) {
  suspend fun quit() = dockExit.quit()
}

fun MinusculeMatcher.toMatcher(): Matcher = Matcher { text -> matches(text) }
