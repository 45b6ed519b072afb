// Stand-in for the platform's service topology (fleet.common.topology): hosts, their file systems,
// and the RPC endpoints that services are mirrored from.
package fleet.common.topology

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.HostId
import fleet.kernel.kernel
import fleet.ship.ServiceProxy

data class HostEntity(override val eid: Int) : Entity {
  companion object : EntityType<HostEntity>(HostEntity::class, ::HostEntity) {
    val labelAttr = requiredValue<String>("label")
    val hostIdAttr = requiredValue<HostId>("hostId")
  }
}

enum class OS {
  Linux, MacOS, Windows;

  companion object {
    fun current(): OS = System.getProperty("os.name").lowercase().let {
      when {
        it.startsWith("mac") -> MacOS
        it.startsWith("windows") -> Windows
        else -> Linux
      }
    }
  }
}

data class Filesystem(override val eid: Int) : Entity {
  val os: OS by osAttr

  companion object : EntityType<Filesystem>(Filesystem::class, ::Filesystem) {
    val hostIdAttr = requiredValue<HostId>("hostId")
    val osAttr = requiredValue<OS>("os")

    fun lookup(hostId: HostId): Filesystem? = all().firstOrNull { hostIdAttr.get(it) == hostId }
  }
}

data class TopologyEndpointEntity(override val eid: Int) : Entity {
  val route: String by routeAttr

  companion object : EntityType<TopologyEndpointEntity>(TopologyEndpointEntity::class, ::TopologyEndpointEntity) {
    val routeAttr = requiredValue<String>("route")
    val registeredLocallyAttr = requiredValue<Boolean>("registeredLocally")
  }
}

fun TopologyEndpointEntity.isRegisteredLocaly(): Boolean = TopologyEndpointEntity.registeredLocallyAttr.get(this)

/** Keeps the proxy's routes at the endpoints that [localFsdMirrorHandler] accepts, until cancelled. */
suspend fun mirrorServices(serviceProxy: ServiceProxy, handlePluginsInOtherProcess: Boolean,
                           localFsdMirrorHandler: (TopologyEndpointEntity) -> Boolean) {
  kernel().db.version.collect {
    serviceProxy.routes.value = TopologyEndpointEntity.all().filter(localFsdMirrorHandler).map { it.route }.toSet()
  }
}
