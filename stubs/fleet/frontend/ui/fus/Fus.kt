// Stand-in for the frontend's UI statistics local (fleet.frontend.ui.fus).
package fleet.frontend.ui.fus

import androidx.compose.runtime.staticCompositionLocalOf
import fleet.reporting.fus.api.FusApi

val LocalFusApiNoria = staticCompositionLocalOf<FusApi> { error("no FusApi provided") }
