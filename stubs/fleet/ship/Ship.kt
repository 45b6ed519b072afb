// Stand-in for the dock's ship host side (fleet.ship): the launcher contract, the local file
// system daemon the dock hands a ship, and the local RPC topology.
package fleet.ship

import com.jetbrains.rhizomedb.Entity
import fleet.api.HostId
import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.common.topology.TopologyEndpointEntity
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer

interface TypedShipLauncher<P> {
  val shipType: ShipType
  val serializer: KSerializer<P>

  suspend fun withShip(
    shipParams: P,
    transientShipParams: Map<String, Any?>,
    shipId: ShipId,
    localFsd: LocalFsd,
    coordinatesResolution: CoordinatesResolution,
    moduleLayerLoader: ModuleLayerLoader,
    shipBundle: ShipBundle,
    body: suspend CoroutineScope.(Ship) -> Unit,
  )
}

/** The routes whose services are reachable through this proxy. */
class ServiceProxy {
  val routes = MutableStateFlow<Set<String>>(emptySet())
}

fun interface InvocationHandlerFactory {
  fun handlerFor(route: String): String
}

class LocalRpcEngine(val serviceProxy: ServiceProxy, val invocationHandlerFactory: InvocationHandlerFactory)

/** The file system daemon of this machine, as the dock runs it. */
class SharedFsd(val root: java.nio.file.Path)

class LocalFsd(
  val localFsdHostId: HostId,
  val localFsdRoute: String,
  val localRpcEngine: LocalRpcEngine,
  val sharedFsdInstanceDeferred: Deferred<SharedFsd>,
)

/** Registers the local endpoint for the time of [body]. */
suspend fun withLocalTopology(localRoute: String, serviceProxy: ServiceProxy, invocationHandlerFactory: InvocationHandlerFactory,
                              body: suspend CoroutineScope.() -> Unit) {
  val endpoint: Entity = change {
    TopologyEndpointEntity.new {
      it[TopologyEndpointEntity.routeAttr] = localRoute
      it[TopologyEndpointEntity.registeredLocallyAttr] = true
    }
  }
  try {
    coroutineScope(body)
  }
  finally {
    change { endpoint.delete() }
  }
}
