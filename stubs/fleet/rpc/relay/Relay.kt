// Stand-in for the editor platform's relay settings (fleet.rpc.relay). The lobby is a remote
// service; the address comes from the fleet.lobby.address property and points at this machine otherwise.
package fleet.rpc.relay

val productionLobbyAddress: String
  get() = System.getProperty("fleet.lobby.address") ?: "localhost"
