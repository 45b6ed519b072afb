/*
 * Loads the startup theme on demand from three inputs: the global preferences found in the
 * captured scope's LocalStorage context element, the editable themes directory and the selected
 * theme state.
 */
package fleet.ship.desktop

import fleet.dock.api.LocalStorage
import fleet.dock.api.SelectedThemeState
import fleet.frontend.theme.loadStartupNoriaTheme
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import noria.model.Theme

internal class WithFrontendTheme(private val spannedScope: CoroutineScope,
                                private val editableThemesPath: Path,
                                private val selectedThemeState: SelectedThemeState) : () -> Theme {
  override fun invoke(): Theme {
    return loadStartupNoriaTheme(
      preferences = spannedScope.coroutineContext[LocalStorage]!!.global,
      dir = editableThemesPath,
      prefs = selectedThemeState,
    )
  }
}
