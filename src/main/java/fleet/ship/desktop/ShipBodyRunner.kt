/*
 * Calls the ship body with this scope as receiver and the given ship.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.shipBodyRunner(body: suspend CoroutineScope.(Ship) -> Unit, ship: Ship): Unit = body(ship)
