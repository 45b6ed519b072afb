/*
 * Mirrors services from the local RPC engine's service proxy, routing topology through
 * LocalFsdTopologyFilter and leaving plugins in other processes unhandled.
 */
package fleet.ship.desktop

import fleet.common.topology.mirrorServices
import fleet.ship.LocalFsd

suspend fun mirrorLocalServices(localFsd: LocalFsd) {
  mirrorServices(
    serviceProxy = localFsd.localRpcEngine.serviceProxy,
    handlePluginsInOtherProcess = false,
    localFsdMirrorHandler = LocalFsdTopologyFilter(localFsd))
}
