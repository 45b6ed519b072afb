// Stand-in for the UI framework's latency reporting (noria.ui.util).
package noria.ui.util

import androidx.compose.runtime.staticCompositionLocalOf
import fleet.tracing.runtime.Span
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

fun interface LatencyReporter {
  fun report(spans: List<Span>)
}

data class LatencyStats(val id: String, val latency: Double)

val LocalLatencyReporter = staticCompositionLocalOf { LatencyReporter { } }
val LocalLatencyStats = staticCompositionLocalOf<Flow<LatencyStats>> { emptyFlow() }
