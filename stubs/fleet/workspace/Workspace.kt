// Stand-in for the workspace server (fleet.workspace). It listens on a loopback socket, keeps the
// workspace's durable entities in the ship's local storage, publishes the workspace in the current
// kernel's store and answers the clients that connect to it.
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.DirectAccessAddress
import fleet.common.PublishingWorkspaceDataEntity
import fleet.common.WorkspaceEntity
import fleet.common.fs.InitialSharedWorkspaceRootsInitializedEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.topology.Filesystem
import fleet.common.topology.OS
import fleet.common.withLocalDbStorage
import fleet.common.workspaceDbStorageKey
import fleet.dock.api.LocalStorage
import fleet.dock.api.ShipBundle
import fleet.kernel.Kernel
import fleet.kernel.change
import fleet.kernel.kernel
import fleet.kernel.plugins.registeredEntityTypes
import fleet.rpc.core.Serialization
import fleet.rpc.core.TransportMessage
import fleet.rpc.ktor.SocketTransport
import fleet.ship.SharedFsd
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import java.net.InetAddress
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

data class RealAddress(val host: String, val port: Int)

class LocalWorkspace(val workspaceId: WorkspaceId, val kernel: Kernel, val realAddress: RealAddress) {
  companion object {
    val logger: KLogger = KLoggers.logger(LocalWorkspace::class)
    private val running = ConcurrentHashMap<WorkspaceId, LocalWorkspace>()

    /** The workspace this process serves under [id], while its server runs. */
    fun running(id: WorkspaceId): LocalWorkspace? = running[id]
  }

  internal fun start() = running.put(workspaceId, this)
  internal fun stop() = running.remove(workspaceId, this)
}

/** Answers the requests of clients on behalf of the server it is handed to. */
class LocalConnection(private val serialization: Serialization) {
  fun answer(request: TransportMessage, workspace: LocalWorkspace): TransportMessage = when (request.kind) {
    "hello" -> TransportMessage("welcome", serialization.json.encodeToString(WorkspaceId.serializer(), workspace.workspaceId))
    else -> TransportMessage("error", "unknown request ${request.kind}")
  }
}

suspend fun <T> withServerRequestDispatcher(serialization: Serialization, body: suspend CoroutineScope.(LocalConnection) -> T): T =
  coroutineScope { body(LocalConnection(serialization)) }

/** The workspace installs no plugins of this bundle. */
fun workspaceResolvedPluginConfigs(): Flow<ResolvedPluginsConfig> = flowOf(ResolvedPluginsConfig(emptyList()))

private fun ChangeScope.publish(workspaceId: WorkspaceId, hostId: HostId, shipName: String?, address: RealAddress) {
  registeredEntityTypes(db).addAll(listOf(SharedWorkspaceRootEntity, InitialSharedWorkspaceRootsInitializedEntity))
  val workspace = WorkspaceEntity.new {
    it[WorkspaceEntity.idAttr] = workspaceId
    it[WorkspaceEntity.hostIdAttr] = hostId
    it[WorkspaceEntity.nameAttr] = shipName
    it[WorkspaceEntity.addressAttr] = DirectAccessAddress(address.host, address.port)
  }
  Filesystem.lookup(hostId) ?: Filesystem.new {
    it[Filesystem.hostIdAttr] = hostId
    it[Filesystem.osAttr] = OS.current()
  }
  PublishingWorkspaceDataEntity.new {
    it[PublishingWorkspaceDataEntity.workspaceAttr] = workspace
    it[PublishingWorkspaceDataEntity.authorizersAttr] = emptyList()
  }
}

suspend fun withWorkspaceServer(
  mode: PluginConfigResolutionMode,
  sharedFsd: Boolean,
  host: String,
  port: Int,
  sharedFsdInstance: Deferred<SharedFsd>,
  hostId: HostId,
  workspaceId: WorkspaceId,
  shipName: String?,
  shipBundle: ShipBundle,
  lobbyAddress: String,
  localConnection: LocalConnection,
  installBlock: suspend CoroutineScope.(LocalWorkspace) -> Unit,
) {
  val storage = checkNotNull(coroutineContext[LocalStorage]) { "no LocalStorage on coroutine context" }
  val serialization = checkNotNull(coroutineContext[Serialization]) { "no Serialization on coroutine context" }
  val server = ServerSocket(port, 50, InetAddress.getByName(host))
  server.use {
    withLocalDbStorage("workspace", workspaceDbStorageKey, storage, serialization) { scope ->
      val workspace = LocalWorkspace(workspaceId, kernel(), RealAddress(host, server.localPort))
      change { publish(workspaceId, hostId, shipName, workspace.realAddress) }
      workspace.start()
      val clients = ConcurrentHashMap.newKeySet<Socket>()
      val acceptor = scope.launch(Dispatchers.IO) {
        try {
          while (true) {
            val socket = server.accept().also { clients.add(it) }
            launch {
              try {
                val transport = SocketTransport(socket, null)
                transport.readRequestLine()
                while (true) transport.send(localConnection.answer(transport.receive(), workspace))
              }
              catch (_: IOException) {
                // the client went away
              }
              finally {
                clients.remove(socket)
                socket.close()
              }
            }
          }
        }
        catch (_: IOException) {
          // the server socket was closed
        }
      }
      try {
        scope.installBlock(workspace)
      }
      finally {
        workspace.stop()
        server.close()
        clients.forEach { it.close() }
        acceptor.join()
        change {
          PublishingWorkspaceDataEntity.all().forEach { it.delete() }
          WorkspaceEntity.all().forEach { it.delete() }
        }
      }
    }
  }
}
