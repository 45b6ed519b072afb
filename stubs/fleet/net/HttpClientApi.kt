// Stand-in for the editor platform's HTTP client service (fleet.net), handed in by the dock.
package fleet.net

import java.net.InetSocketAddress
import java.net.Socket
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Opens the connections of the transports built on it. */
class HttpClientEngine(private val connectTimeoutMillis: Int) {
  fun connect(host: String, port: Int): Socket = Socket().apply { connect(InetSocketAddress(host, port), connectTimeoutMillis) }
}

class HttpClientApi(private val connectTimeoutMillis: Int = 10_000) : AbstractCoroutineContextElement(HttpClientApi) {
  companion object Key : CoroutineContext.Key<HttpClientApi>

  fun httpClientEngine(): HttpClientEngine = HttpClientEngine(connectTimeoutMillis)
}
