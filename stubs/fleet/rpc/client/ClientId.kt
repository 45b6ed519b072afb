// Stand-in for the editor platform's RPC client (fleet.rpc.client): the client greets the workspace
// server over its transport and its kernel then follows the kernel of the workspace that answered.
package fleet.rpc.client

import fleet.api.WorkspaceId
import fleet.kernel.Kernel
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.TransportMessage
import fleet.util.UID
import fleet.util.serialization.defaultJson
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.Serializable

@Serializable
data class ClientId(val uid: UID)

suspend fun withRemoteClient(transportFactory: FleetTransportFactory, clientId: ClientId, kernel: Kernel, body: suspend CoroutineScope.() -> Unit) {
  transportFactory.connect(null) { transport ->
    transport.send(TransportMessage("hello", clientId.uid.id))
    val welcome = transport.receive()
    check(welcome.kind == "welcome") { "workspace server refused client ${clientId.uid}: ${welcome.payload}" }
    val workspaceId = defaultJson.decodeFromString(WorkspaceId.serializer(), welcome.payload)
    kernel.follow(checkNotNull(LocalWorkspace.running(workspaceId)) { "workspace ${workspaceId.uid} is not served here" }.kernel)
    body()
  }
}
