package fleet.ship.desktop.example

import fleet.api.HostId
import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.DockExit
import fleet.dock.api.DockIdentity
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipVersion
import fleet.dock.api.DockContextElement
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.PostInstall
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.fus.aiFusAllowedStateFlow
import fleet.dock.connectors.fus.mainFusAllowedStateFlow
import fleet.dock.connectors.region.RegionUrlMapper
import fleet.dock.connectors.supervisorShipId
import fleet.net.HttpClientApi
import fleet.rpc.core.Serialization
import fleet.ship.InvocationHandlerFactory
import fleet.ship.LocalFsd
import fleet.ship.LocalRpcEngine
import fleet.ship.ServiceProxy
import fleet.ship.SharedFsd
import fleet.ship.desktop.LocalWorkspaceShipLauncher
import fleet.ship.desktop.PostInstallationWorkspaceShipLauncher
import fleet.ship.desktop.SupervisorShipLauncher
import fleet.util.UID
import fleet.util.serialization.defaultJson
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.coroutines.CoroutineContext
import kotlin.system.exitProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import noria.windowManagement.api.WindowManager

/**
 * The dock's part and no more: the context a dock hands a ship, kept in [storage], and the launch of
 * one ship of the given kind with it.
 */
class Dock(val storage: Path) {
  val windowManager = WindowManager()
  /**
   * Written by the ship's DockExit and read by main once the ship has ended, possibly on another
   * thread, so it is volatile.
   */
  @Volatile
  var quitRequested = false
    private set
  private var shipJob: Job? = null

  /**
   * The dock's ids live in dock.properties under the storage folder and are written back at once,
   * so every later Dock on the same folder sees the same ids.
   */
  private val identity = Properties().apply {
    val file = storage.resolve("dock.properties")
    if (Files.exists(file)) Files.newBufferedReader(file).use { load(it) }
    // Only missing keys get a fresh random id and existing ones are kept, so a relaunch keeps
    // localShipId and with it the local workspace.
    for (key in listOf("hostId", "userId", "localShipId")) if (getProperty(key) == null) setProperty(key, UID.random().id)
    // On a first run the folder may not exist yet, and the writer below needs it.
    Files.createDirectories(storage)
    Files.newBufferedWriter(file).use { store(it, "dock identity") }
  }

  /** What the dock hands the ship [shipId]: its own local storage folder among the others. */
  fun context(shipId: ShipId): CoroutineContext {
    val hostId = identity.getProperty("hostId")
    return DockIdentity(hostId, identity.getProperty("userId")) +
           DockExit { quitRequested = true; shipJob?.cancel() } +
           DockPaths(storage) +
           LocalStorage(storage.resolve("ships").resolve(shipId.id)) +
           RecentShips(MutableStateFlow(emptyMap())) +
           SelectedThemeState(MutableStateFlow(null)) +
           Serialization(defaultJson) +
           ShipScope(MutableStateFlow(emptyMap())) +
           HttpClientApi() +
           DockContextElement(mainFusAllowedStateFlow, MutableStateFlow(true)) +
           DockContextElement(aiFusAllowedStateFlow, MutableStateFlow(false)) +
           RegionUrlMapper("eu") +
           windowManager
  }

  /** The id the dock gives a ship of [kind]: a local workspace keeps its id in the storage folder. */
  fun shipId(kind: String): ShipId = when (kind) {
    "local" -> ShipId(identity.getProperty("localShipId"))
    "supervisor" -> supervisorShipId
    else -> ShipId(UID.random().id)
  }

  /** Launches a ship of [kind] (local, supervisor, post-install) and runs [body] with it. */
  suspend fun launch(kind: String, args: List<String>, shipId: ShipId = shipId(kind),
                     transientShipParams: Map<String, Any?> = defaultTransientParams(kind), body: suspend CoroutineScope.(Ship) -> Unit) = coroutineScope {
    // hostId must parse as a UID, which holds for the value that UID.random() stores.
    val hostId = HostId(UID.fromString(identity.getProperty("hostId")))
    val localFsd = LocalFsd(hostId, "local-fsd", LocalRpcEngine(ServiceProxy(), InvocationHandlerFactory { "handler:$it" }),
                            CompletableDeferred(SharedFsd(storage)))
    val bundle = ShipBundle(ModuleLayer.boot(), ShipVersion("dev"))
    // The ship runs with the dock's context. An unknown kind fails inside this child and so fails
    // the whole launch.
    val job = launch(context(shipId)) {
      when (kind) {
        "local" -> LocalWorkspaceShipLauncher().withShip(
          LocalWorkspaceParams(args), transientShipParams, shipId, localFsd, CoordinatesResolution(), ModuleLayerLoader(), bundle, body)
        "supervisor" -> SupervisorShipLauncher().withShip(
          SupervisorShipParams(), transientShipParams, shipId, localFsd, CoordinatesResolution(), ModuleLayerLoader(), bundle, body)
        "post-install" -> PostInstallationWorkspaceShipLauncher().withShip(
          Unit, transientShipParams, shipId, localFsd, CoordinatesResolution(), ModuleLayerLoader(), bundle, body)
        else -> error("unknown ship kind '$kind': local, supervisor or post-install")
      }
    }
    // Kept so that DockExit can cancel the ship. A cancelled child does not fail the scope, so
    // after a quit, join returns and launch ends normally.
    shipJob = job
    job.join()
  }
}

/**
 * The local ship starts with the CommandLine reason and the post-install ship with FirstStart. The
 * supervisor gets no transient params.
 */
fun defaultTransientParams(kind: String): Map<String, Any?> = when (kind) {
  "local" -> mapOf("startReason" to LocalWorkspaceParams.ShipStartReason.CommandLine)
  "post-install" -> mapOf("postInstall" to PostInstall.FirstStart)
  else -> emptyMap()
}

/** The params of a typed command: a JSON object, with the values the Ship's commands take. */
fun commandParams(json: String): Map<String, Any?> =
  (defaultJson.parseToJsonElement(json.ifBlank { "{}" }) as JsonObject).mapValues { (key, value) ->
    when {
      key == "projectPath" -> Path.of((value as JsonPrimitive).content)
      key == "hostId" -> HostId(UID.fromString((value as JsonPrimitive).content))
      // The flow holds the JSON text of the value, e.g. an object serialised back to a string.
      key == "stateFlow" -> MutableStateFlow(value.toString())
      // Array elements must be primitives; each becomes its content string.
      value is JsonArray -> value.map { (it as JsonPrimitive).content }
      value is JsonPrimitive && value.isString -> value.content
      value is JsonPrimitive -> value.booleanOrNull ?: value.longOrNull ?: value.content
      else -> value.toString()
    }
  }

/**
 * `dock <storage folder> <local|supervisor|post-install> [workspace command line]`. Reads one command a
 * line (`name {json params}`, or `!quit` for the dock's Quit), prints its result (or that it still runs after
 * two seconds) and the ship's state.
 */
fun main(args: Array<String>) {
  // The storage folder and the ship kind are required. The remaining arguments are the workspace
  // command line.
  require(args.size >= 2) { "usage: dock <storage folder> <local|supervisor|post-install> [workspace command line]" }
  val dock = Dock(Path.of(args[0]))
  runBlocking {
    dock.launch(args[1], args.drop(2)) { ship ->
      println("state: ${ship.state.value.values}")
      while (true) {
        // stdin is read on IO so that a blocking read does not hold the runBlocking thread the
        // ship runs on. End of input ends the body, and with it the ship.
        val line = withContext(Dispatchers.IO) { readlnOrNull() }?.trim() ?: break
        if (line.isEmpty()) continue
        if (line == "!quit") {
          // Quits the way a window would. The loop goes on until the ship's cancellation ends it.
          dock.windowManager.quit()
          continue
        }
        // A line with no space has no params, so it becomes `{}`.
        val command = line.substringBefore(' ')
        try {
          val result = ship.perform(command, commandParams(line.substringAfter(' ', "")))
          // A command may go on (a state flow is collected as long as the ship runs): it is shown as running.
          println("$command -> ${withTimeoutOrNull(2000) { result.await() } ?: if (result.isCompleted) null else "(running)"}")
        }
        catch (e: Exception) {
          // A failing command is printed and the loop goes on.
          println("$command failed: $e")
        }
        // Gives the ship time to publish the state that the command changed.
        delay(200)
        println("state: ${ship.state.value.values}")
      }
    }
  }
  println(if (dock.quitRequested) "dock quit" else "ship ended")
  // Exits with 0 in both cases, which also ends any threads that are still running.
  exitProcess(0)
}
