// Stand-in for the editor platform's tracing (fleet.tracing): spans are logged at trace level.
package fleet.tracing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import org.slf4j.LoggerFactory

private val tracer = LoggerFactory.getLogger("fleet.tracing")

inline fun <T> span(name: String, f: () -> T): T {
  val start = System.nanoTime()
  try {
    return f()
  }
  finally {
    traceSpan(name, System.nanoTime() - start)
  }
}

fun traceSpan(name: String, nanos: Long) {
  tracer.trace("span {} took {} µs", name, nanos / 1000)
}

suspend fun <T> spannedScope(name: String, body: suspend CoroutineScope.() -> T): T = span(name) { coroutineScope(body) }
