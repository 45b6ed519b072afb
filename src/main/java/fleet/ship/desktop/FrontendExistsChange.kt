/*
 * Keeps a private reference to the ChangeScope extension frontendExists.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope

private val FrontendExistsChange = ChangeScope::frontendExists
