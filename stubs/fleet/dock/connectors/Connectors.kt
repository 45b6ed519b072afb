// Stand-in for the dock's ship connectors (fleet.dock.connectors): the parameters of each ship kind
// and the values the dock hands a ship.
package fleet.dock.connectors

import fleet.dock.api.DockContextKey
import fleet.dock.api.LocalStorage
import fleet.dock.api.ShipId
import fleet.dock.api.ShipState
import fleet.dock.api.ShipType
import fleet.tracing.runtime.Span
import fleet.util.modules.ModuleInfo
import fleet.util.serialization.defaultJson
import java.nio.file.Files
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A local workspace: the command line the user typed (folders, files, options). */
@Serializable
data class LocalWorkspaceParams(val commandLine: List<String> = emptyList()) {
  enum class ShipStartReason { CommandLine, OpenProject, Restore }

  companion object {
    val type = ShipType("localWorkspace")
  }
}

/** A workspace on another machine; ad hoc when joined by a link rather than a saved connection. */
@Serializable
data class ConnectToRemoteWorkspace(val url: String, val adHoc: Boolean) {
  fun isAdHoc(): Boolean = adHoc
}

@Serializable
data class SupervisorShipParams(val name: String = "supervisor") {
  companion object {
    val type = ShipType("supervisor")
  }
}

val supervisorShipId = ShipId("supervisor")

enum class PostInstall {
  FirstStart, Update;

  companion object {
    val type = ShipType("postInstall")
  }
}

fun Map<String, Any?>.getPostInstall(): PostInstall? = this["postInstall"] as? PostInstall

val startReason = DockContextKey<LocalWorkspaceParams.ShipStartReason?>("startReason")

val Map<String, Any?>.startReason: LocalWorkspaceParams.ShipStartReason?
  get() = this["startReason"] as? LocalWorkspaceParams.ShipStartReason

fun ShipState.getName(): String? = values["name"]

data class Position(val screen: String?, val x: Float, val y: Float)

data class Skeleton(val position: Position?, val width: Float, val height: Float) {
  companion object {
    fun default(): Skeleton = Skeleton(null, 1280f, 800f)
  }
}

@Serializable
data class SupervisedShipParams(val shipId: String, val workspaceUrl: String)

@Serializable
data class SupervisedShipState(val shipParams: SupervisedShipParams, val supervisorName: String, val hostName: String)

val anonymizedMachineIdGenerator = DockContextKey<(String, String) -> String?>("anonymizedMachineIdGenerator")
val latencyReporterKey = DockContextKey<(List<Span>) -> Unit>("latencyReporter")
val latencyStatsKey = DockContextKey<Flow<Pair<String, Double>>>("latencyStats")
val dockModuleLayerLoaderKey = DockContextKey<(Any, Set<ModuleInfo>) -> ModuleLayer>("dockModuleLayerLoader")

/** Local settings as the user wrote them: each value is its raw JSON text. */
class CapturedLocalSettings(val settings: Map<String, String>) : AbstractCoroutineContextElement(CapturedLocalSettings) {
  companion object Key : CoroutineContext.Key<CapturedLocalSettings>
}

/** Reads the local settings file of the dock's LocalStorage (settings.json); none when it is absent. */
suspend fun readLocalSettings(): Map<String, String> {
  val file = checkNotNull(coroutineContext[LocalStorage]) { "no LocalStorage on coroutine context" }.dir.resolve("settings.json")
  if (!Files.exists(file)) return emptyMap()
  return (defaultJson.parseToJsonElement(Files.readString(file)) as JsonObject).mapValues { it.value.toString() }
}

/** Runs [body] with the given local settings captured, or those of the file when none are given. */
suspend fun <T> withCapturedLocalSettings(settings: Map<String, String>? = null, body: suspend CoroutineScope.() -> T): T =
  withContext(CapturedLocalSettings(settings ?: readLocalSettings())) { coroutineScope(body) }

suspend fun capturedLocalSettings(): Map<String, String>? = coroutineContext[CapturedLocalSettings]?.settings
