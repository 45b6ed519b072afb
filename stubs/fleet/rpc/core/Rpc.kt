// Stand-in for the editor platform's RPC core (fleet.rpc.core): serialization and message transports.
package fleet.rpc.core

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class Serialization(val json: Json) : AbstractCoroutineContextElement(Serialization) {
  companion object Key : CoroutineContext.Key<Serialization>
}

@Serializable
data class TransportMessage(val kind: String, val payload: String)

data class TransportStats(val sent: Int, val received: Int)

interface Transport<T> {
  suspend fun send(message: T)
  suspend fun receive(): T
}

interface FleetTransportFactory {
  suspend fun connect(
    transportStats: MutableStateFlow<TransportStats?>?,
    body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit,
  )
}
