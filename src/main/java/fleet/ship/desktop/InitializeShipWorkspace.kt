/*
 * Passes the ship's workspace parameters unchanged to initializeOpenLocalWorkspace.
 */
package fleet.ship.desktop

import fleet.dock.connectors.LocalWorkspaceParams

internal suspend fun initializeShipWorkspace(shipParams: LocalWorkspaceParams) {
  initializeOpenLocalWorkspace(shipParams)
}
