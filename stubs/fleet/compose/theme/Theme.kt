// Stand-in for the UI theme locals (fleet.compose.theme).
package fleet.compose.theme

import androidx.compose.runtime.staticCompositionLocalOf
import fleet.frontend.fus.FleetWorkspaceAnalytics
import noria.model.Theme

/** Reads the UI's resources (icons and the like). */
interface ResourceReader {
  fun read(path: String): ByteArray?
}

val LocalTheme = staticCompositionLocalOf<Theme> { error("no Theme provided") }
val LocalResourceReader = staticCompositionLocalOf<ResourceReader> { error("no ResourceReader provided") }
val LocalAnalytics = staticCompositionLocalOf<FleetWorkspaceAnalytics> { error("no analytics provided") }
val LocalPreferredRenderingApi = staticCompositionLocalOf<String?> { null }
