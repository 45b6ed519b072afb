/*
 * Launches workspace initialization as a job passed to use, whose block runs the ship body in its
 * own coroutine scope alongside it.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.util.async.use

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.shipUseLauncher(shipParams: LocalWorkspaceParams, body: suspend CoroutineScope.(Ship) -> Unit, ship: Ship): Unit = use(launch { initializeShipWorkspace(shipParams) }) { shipCoroutineScope(body, ship) }
