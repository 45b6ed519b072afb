// Stand-in for the dock's API (fleet.dock.api): what the host program hands a ship launcher in its
// coroutine context, and the Ship it gets back.
package fleet.dock.api

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

interface Ship {
  val state: StateFlow<ShipState>
  val meta: Map<String, Any>

  fun perform(command: String, params: Map<String, Any?>): Deferred<Any?>
}

@Serializable
data class ShipState(val values: Map<String, String>)

@Serializable
data class ShipId(val id: String)

data class ShipType(val name: String)

data class ShipVersion(val version: String)

class ShipBundle(val moduleLayer: ModuleLayer, val version: ShipVersion)

fun interface ShipHandle {
  fun shutdown()
}

class RunningShip(val handle: ShipHandle?)

/** The ships the dock runs. */
class ShipScope(val ships: StateFlow<Map<ShipId, RunningShip>>) : AbstractCoroutineContextElement(ShipScope) {
  companion object Key : CoroutineContext.Key<ShipScope>
}

class DockIdentity(val hostId: String, val userId: String) : AbstractCoroutineContextElement(DockIdentity) {
  companion object Key : CoroutineContext.Key<DockIdentity>
}

/** Quits the dock, and every ship with it. */
class DockExit(private val onQuit: () -> Unit) : AbstractCoroutineContextElement(DockExit) {
  companion object Key : CoroutineContext.Key<DockExit>

  fun quit() = onQuit()
}

class DockPaths(val home: Path) : AbstractCoroutineContextElement(DockPaths) {
  companion object Key : CoroutineContext.Key<DockPaths>
}

/** The folder where a ship keeps what outlives it; `global` holds the dock-wide preferences. */
class LocalStorage(val dir: Path) : AbstractCoroutineContextElement(LocalStorage) {
  companion object Key : CoroutineContext.Key<LocalStorage>

  val global: Properties
    get() = Properties().apply {
      val file = dir.resolve("global.properties")
      if (Files.exists(file)) Files.newBufferedReader(file).use { load(it) }
    }
}

data class RecentShipInfo(val shipState: ShipState?)

class RecentShips(val state: StateFlow<Map<ShipId, RecentShipInfo>>) : AbstractCoroutineContextElement(RecentShips) {
  companion object Key : CoroutineContext.Key<RecentShips>
}

/** The theme the user picked in the dock, if any. */
class SelectedThemeState(val themeId: StateFlow<String?>) : AbstractCoroutineContextElement(SelectedThemeState) {
  companion object Key : CoroutineContext.Key<SelectedThemeState>
}

class DockContextKey<T>(val name: String) : CoroutineContext.Key<DockContextElement<T>>

/** One value the dock puts on a ship's coroutine context under a typed key. */
class DockContextElement<T>(override val key: DockContextKey<T>, val value: T) : CoroutineContext.Element
