// Stand-in for the editor platform's HTTP transport (fleet.rpc.ktor): one line-framed JSON message
// per line over a socket to the workspace server, opened with a request line naming the client.
package fleet.rpc.ktor

import fleet.net.HttpClientEngine
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.Transport
import fleet.rpc.core.TransportMessage
import fleet.rpc.core.TransportStats
import fleet.util.serialization.defaultJson
import java.io.EOFException
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

data class ClientEndpoint(val host: String, val port: Int, val path: String)

fun workspaceServerClientEndpoint(host: String, port: Int, clientId: ClientId): ClientEndpoint =
  ClientEndpoint(host, port, "/ws/client/${clientId.uid.id}")

/** Both ends of a connection speak through this. */
class SocketTransport(private val socket: Socket, private val stats: MutableStateFlow<TransportStats?>?) : Transport<TransportMessage> {
  private val reader = socket.getInputStream().bufferedReader()
  private val writer = socket.getOutputStream().bufferedWriter()

  override suspend fun send(message: TransportMessage): Unit = withContext(Dispatchers.IO) {
    writer.write(defaultJson.encodeToString(TransportMessage.serializer(), message))
    writer.newLine()
    writer.flush()
    stats?.let { it.value = TransportStats((it.value?.sent ?: 0) + 1, it.value?.received ?: 0) }
  }

  override suspend fun receive(): TransportMessage = withContext(Dispatchers.IO) {
    val line = reader.readLine() ?: throw EOFException("connection closed")
    stats?.let { it.value = TransportStats(it.value?.sent ?: 0, (it.value?.received ?: 0) + 1) }
    defaultJson.decodeFromString(TransportMessage.serializer(), line)
  }

  fun readRequestLine(): String? = reader.readLine()
}

fun ktorTransportFactory(engine: HttpClientEngine, endpoint: ClientEndpoint): FleetTransportFactory = object : FleetTransportFactory {
  override suspend fun connect(transportStats: MutableStateFlow<TransportStats?>?,
                               body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit) {
    val socket = withContext(Dispatchers.IO) { engine.connect(endpoint.host, endpoint.port) }
    socket.use {
      withContext(Dispatchers.IO) {
        it.getOutputStream().write("GET ${endpoint.path} HTTP/1.1\n".toByteArray())
      }
      coroutineScope { body(SocketTransport(it, transportStats)) }
    }
  }
}
