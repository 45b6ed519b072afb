/*
 * Runs a local workspace server in two ways: a suspend extension function and a class with a
 * stored set of inputs that is called through invoke. Both bind to the local host and take the
 * port from the fleet.workspace.port system property, or 0 if it is unset or not an integer. Both
 * share the ship's FSD instance, use the production lobby address and run the callback inside
 * workspacePluginInstallation, with log lines before and after it. The function takes the ship
 * name from RecentShips in the coroutine context. The class passes no name and also puts the
 * published workspace behind the waiting-list authorizer before running its callback.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.exists
import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.AuthorizerSpec
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.waitForWorkspacePublishingData
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.getName
import fleet.kernel.change
import fleet.rpc.relay.productionLobbyAddress
import fleet.ship.LocalFsd
import fleet.util.NetUtils
import fleet.workspace.LocalConnection
import fleet.workspace.LocalWorkspace
import fleet.workspace.withWorkspaceServer
import kotlinx.coroutines.CoroutineScope

// Starts a local workspace server for the ship and runs [cc] on it inside the workspace plugin installation.
internal suspend fun CoroutineScope.workspaceServerBlock(
  shipId: ShipId,
  localFsd: LocalFsd,
  pluginsMode: PluginConfigResolutionMode,
  host: HostId,
  workspaceId: WorkspaceId,
  shipBundle: ShipBundle,
  localConnection: LocalConnection,
  pluginsInstallation: PluginInstallation,
  cc: suspend (LocalWorkspace) -> Unit,
) {
  // The !! throws if RecentShips is missing from the coroutine context, while a ship id with no
  // recent entry just gives a null name.
  val info: RecentShipInfo? = this.coroutineContext[RecentShips]!!.state.value[shipId]
  val shipName = info?.shipState?.getName()

  // A property value such as "abc" fails toIntOrNull and falls back to port 0; the address in use
  // is read back later from realAddress.
  withWorkspaceServer(
    mode = pluginsMode,
    sharedFsd = true,
    host = NetUtils.localHost(),
    port = System.getProperty("fleet.workspace.port")?.toIntOrNull() ?: 0,
    sharedFsdInstance = localFsd.sharedFsdInstanceDeferred,
    hostId = host,
    workspaceId = workspaceId,
    shipName = shipName,
    shipBundle = shipBundle,
    lobbyAddress = productionLobbyAddress,
    localConnection = localConnection
  ) { workspace ->
    pluginsInstallation.workspacePluginInstallation {
      LocalWorkspace.logger.info { "started local workspace server with id $workspaceId listening on ${workspace.realAddress}" }
      // The shutdown message below is logged only if cc returns normally.
      cc(workspace)
      LocalWorkspace.logger.info { "shutting down workspace server with id $workspaceId" }
    }
  }
}

/**
 * Runs a local workspace server and hands the started workspace to [cc].
 */
internal class WorkspaceServerBlock(
  private val localFsd: LocalFsd,
  private val pluginsMode: PluginConfigResolutionMode,
  private val host: HostId,
  private val workspaceId: WorkspaceId,
  private val shipBundle: ShipBundle,
  private val localConnection: LocalConnection,
  private val pluginsInstallation: PluginInstallation,
  private val cc: suspend (LocalWorkspace) -> Unit,
) {
  /**
   * Unlike workspaceServerBlock, this needs no RecentShips entry and always passes a null ship
   * name.
   */
  suspend operator fun invoke() {
    withWorkspaceServer(
      pluginsMode,
      sharedFsd = true,
      host = NetUtils.localHost(),
      port = System.getProperty("fleet.workspace.port")?.toIntOrNull() ?: 0,
      sharedFsdInstance = localFsd.sharedFsdInstanceDeferred,
      hostId = host,
      workspaceId = workspaceId,
      shipName = null,
      shipBundle = shipBundle,
      lobbyAddress = productionLobbyAddress,
      localConnection = localConnection,
    ) { localWorkspace ->

      pluginsInstallation.workspacePluginInstallation {

        SupervisorShipLauncher.logger.info { "started local workspace server with id ${workspaceId} listening on ${localWorkspace.realAddress}" }

        // the published workspace is put behind the waiting list while it still exists
        waitForWorkspacePublishingData().let { workspace ->
          change {
            // The check and the write run in the same change, so the authorizers are set only if
            // the workspace entity still exists at that point.
            if (workspace.exists()) {
              workspace.authorizers = listOf(AuthorizerSpec.WaitingList)
            }
          }
        }

        // cc starts only after waitForWorkspacePublishingData has returned and the authorizer
        // change has run.
        cc(localWorkspace)

        SupervisorShipLauncher.logger.info { "shutting down workspace server with id ${workspaceId}" }

      }
    }
  }
}
