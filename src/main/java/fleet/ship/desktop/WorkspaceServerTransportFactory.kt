/*
 * Creates a transport factory that, on connect, waits for the workspace server's address and then
 * opens a Ktor transport to that server's client endpoint for the given client id.
 */
package fleet.ship.desktop

import fleet.net.HttpClientApi
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.Transport
import fleet.rpc.core.TransportMessage
import fleet.rpc.core.TransportStats
import fleet.rpc.ktor.ktorTransportFactory
import fleet.rpc.ktor.workspaceServerClientEndpoint
import fleet.workspace.RealAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.coroutineContext

internal fun workspaceServerHttpTransport(
  clientId: ClientId,
  server: Deferred<RealAddress>,
): FleetTransportFactory = object : FleetTransportFactory {
  override suspend fun connect(
    transportStats: MutableStateFlow<TransportStats?>?,
    body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit,
  ) {
    // Each connect awaits the same deferred, so reconnects reuse the first resolved address, and a
    // failed deferred rethrows its failure here.
    val realAddress = server.await()
    val clientEndpoint = workspaceServerClientEndpoint(realAddress.host, realAddress.port, clientId)
    // The HTTP engine comes from the connecting coroutine's context; without an HttpClientApi
    // there, connect throws an IllegalStateException.
    ktorTransportFactory(
      coroutineContext[HttpClientApi]?.httpClientEngine()
      ?: error("must have an HttpClientApi in coroutine context"),
      clientEndpoint,
    ).connect(transportStats, body)
  }
}
