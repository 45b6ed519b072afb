/*
 * Runs the ship body in a new coroutineScope, which returns only once the body and all its
 * children complete.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

internal suspend fun shipCoroutineScope(body: suspend CoroutineScope.(Ship) -> Unit, ship: Ship): Unit = coroutineScope { shipBodyRunner(body, ship) }
