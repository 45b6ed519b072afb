package fleet.ship.desktop

import fleet.dock.api.Ship
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import noria.ui.core.TestTree

/**
 * Caps each test at 60 s, so a wait that never succeeds fails instead of hanging.
 */
fun runShipTest(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(60_000) { block() } }

/** The first state of the ship that [predicate] accepts. */
suspend fun Ship.stateWhere(predicate: (Map<String, String>) -> Boolean): Map<String, String> =
  state.first { predicate(it.values) }.values

/** Windows register their test data while rendering, outside the database; the tree of frames shows when they have. */
@Suppress("UNCHECKED_CAST")
suspend fun Ship.awaitWindows() {
  (meta[FRONTEND_TEST_DATA_FLOW_KEY] as Flow<TestTree>).first { it.windows.isNotEmpty() }
}

fun <T> withProperties(vararg properties: Pair<String, String>, f: () -> T): T {
  properties.forEach { (name, value) -> System.setProperty(name, value) }
  try {
    return f()
  }
  finally {
    // Clears rather than restores, so a value set before the call is lost.
    properties.forEach { (name, _) -> System.clearProperty(name) }
  }
}
