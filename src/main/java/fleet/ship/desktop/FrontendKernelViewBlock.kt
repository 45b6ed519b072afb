package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.UserId
import fleet.common.user.UserEntity
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.readLocalSettings
import fleet.dock.connectors.withCapturedLocalSettings
import fleet.frontend.ui.QuitHandler
import fleet.frontend.user.CurrentUserEntity
import fleet.kernel.Kernel
import fleet.kernel.change
import fleet.kernel.rebase.InstructionSet
import fleet.rpc.client.ClientId
import fleet.rpc.client.withRemoteClient
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.Serialization
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/** Makes the user with [userId] the current user of this frontend. */
private fun ChangeScope.initCurrentUser(userId: UserId) {
  // An existing user with this id is reused, so a repeated call adds no second user.
  val user = UserEntity.all().firstOrNull { it.userId == userId } ?: UserEntity.new { it[UserEntity.userIdAttr] = userId }
  // There is at most one CurrentUserEntity: the existing one is reused or one is created.
  CurrentUserInitializer(user)(CurrentUserEntity.singleOrNull() ?: CurrentUserEntity.new { })
}

/** The short-circuited frontend: the dock's user on the shared kernel, then the loaded ship. */
internal suspend fun frontendKernelViewBlock(shipBundle: ShipBundle, serialization: Serialization, userId: UserId, body: suspend CoroutineScope.() -> Unit) {
  // The current user is set before the ship loads, so the loaded ship already sees it.
  change { initCurrentUser(userId) }
  withLoadedShip(shipBundle, serialization) { body() }
}

/** The remote frontend: its kernel follows the workspace over [transport], then as the short-circuited one. */
internal suspend fun withRemoteClientKernelBody(
  clientId: ClientId,
  transport: FleetTransportFactory,
  serialization: Serialization,
  shipBundle: ShipBundle,
  userId: UserId,
  instructionSet: InstructionSet,
  body: suspend CoroutineScope.() -> Unit,
  scope: CoroutineScope,
  kernel: Kernel,
) {
  // The frontend body runs inside the remote client, so it ends before the client does.
  withRemoteClient(transport, clientId, kernel) {
    frontendKernelViewBlock(shipBundle, serialization, userId, body)
  }
}

/** The local settings that the ship starts with. */
internal suspend fun parseLocalSettings(): Map<String, String> = readLocalSettings()

internal suspend fun withLoadedShipBody(body: suspend CoroutineScope.() -> Unit, shipBundle: ShipBundle, serialization: Serialization,
                                        localSettings: Map<String, String>) {
  // The body runs with the given local settings captured.
  withCapturedLocalSettings(localSettings) { body() }
}

/** What the window manager calls on quit: the QuitHandler, run with this frontend's kernel. */
internal fun withQuitHandlerCallback(kernel: Kernel, quitHandler: QuitHandler): suspend () -> Unit = {
  withContext(kernel) { quitHandler.quit() }
}
