// Stand-in for the frontend's root UI (fleet.frontend.ui.root): one window per window entity, and the
// registry where windows leave their test data.
package fleet.frontend.ui.root

import androidx.compose.runtime.staticCompositionLocalOf
import fleet.dock.api.SelectedThemeState
import fleet.frontend.layout.WindowEntity
import fleet.util.AtomicRef
import java.util.concurrent.ConcurrentHashMap
import noria.NoriaContext
import noria.ui.core.FocusNode

/** What a test can reach of a window: its focus tree. */
data class WindowTestData(val rootFocusNode: FocusNode.Root)

/** Unprovided, windows leave their test data in a map nobody reads. */
val localTestDataRegistry = staticCompositionLocalOf { ConcurrentHashMap<Long, WindowTestData>() }

val LocalSelectedThemeState = staticCompositionLocalOf<SelectedThemeState> { error("no SelectedThemeState provided") }

val LocalWindowIdToReuse = staticCompositionLocalOf { AtomicRef<Long?>(null) }

fun NoriaContext.root(window: NoriaContext.(WindowEntity) -> Unit) {
  WindowEntity.all().forEach { window(it) }
}
