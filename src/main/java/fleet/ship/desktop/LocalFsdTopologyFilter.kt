/*
 * A predicate that accepts a topology endpoint when it is registered locally or its route equals
 * the local FSD route.
 */
package fleet.ship.desktop

import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.isRegisteredLocaly
import fleet.ship.LocalFsd

class LocalFsdTopologyFilter(private val localFsd: LocalFsd) : (TopologyEndpointEntity) -> Boolean {
  override fun invoke(e: TopologyEndpointEntity): Boolean {
    return e.isRegisteredLocaly() || e.route == localFsd.localFsdRoute
  }
}
