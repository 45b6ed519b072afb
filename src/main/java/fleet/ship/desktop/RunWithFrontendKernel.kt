/*
 * Starts the frontend for a local workspace in one of two ways, chosen by shortCircuit. It either
 * connects a remote client over HTTP to the workspace server or opens a view on the shared kernel.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.common.commonInstructionSet
import fleet.dock.api.DockIdentity
import fleet.dock.api.ShipBundle
import fleet.rpc.client.ClientId
import fleet.rpc.core.Serialization
import fleet.util.UID
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.withLocalFrontendKernel(
  shortCircuit: Boolean,
  shipBundle: ShipBundle,
  serialization: Serialization,
  body: suspend CoroutineScope.() -> Unit,
  localWorkspaceDeferred: Deferred<LocalWorkspace>,
) {
  // Fails with a NullPointerException if the context has no DockIdentity, and the userId string
  // must parse as a UID.
  val dockIdentity = coroutineContext[DockIdentity]!!
  val userId = UserId(UID.fromString(dockIdentity.userId))
  if (!shortCircuit) {
    LocalWorkspaceShipLauncher.logger.info("📡📡📡 Remote frontend 📡📡📡")
    // A fresh random id on each call; the same id goes to both the transport and the remote
    // client.
    val clientId = ClientId(UID.random())
    withRemoteClientAndKernel(
      shipBundle,
      workspaceServerHttpTransport(clientId, async {
        localWorkspaceDeferred.await().realAddress
      }),
      userId,
      clientId,
      serialization,
      commonInstructionSet,
      body,
    )
  }
  if (shortCircuit) {
    // the frontend shares the workspace kernel instead of connecting over the network
    LocalWorkspaceShipLauncher.logger.info("🪗🪗🪗 Short circuited frontend 🪗🪗🪗")
    withFrontendKernelView(shipBundle, userId, serialization, body)
  }
}
