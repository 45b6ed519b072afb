// Stand-in for Compose's platform locals (androidx.compose.ui.platform).
package androidx.compose.ui.platform

import androidx.compose.runtime.staticCompositionLocalOf
import noria.windowManagement.api.FileManager

val LocalFileManager = staticCompositionLocalOf<FileManager> { error("no FileManager provided") }
