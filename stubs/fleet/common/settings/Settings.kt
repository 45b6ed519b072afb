// Stand-in for the platform's settings files (fleet.common.settings): each location's settings are
// kept in the store and written to that location's settings.json.
package fleet.common.settings

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.dock.api.LocalStorage
import fleet.util.serialization.defaultJson
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

sealed interface SettingsFileLocation {
  data class Project(val projectAddress: FileAddress) : SettingsFileLocation
  data class Host(val hostId: HostId) : SettingsFileLocation
  data object Local : SettingsFileLocation
}

/** Project settings lie in the project; host and local ones in the ship's local storage. */
fun SettingsFileLocation.file(storage: LocalStorage): Path = when (this) {
  is SettingsFileLocation.Project -> Path.of(projectAddress.path.value, ".ship", "settings.json")
  is SettingsFileLocation.Host -> storage.dir.resolve("hosts").resolve(hostId.uid.id).resolve("settings.json")
  SettingsFileLocation.Local -> storage.dir.resolve("settings.json")
}

sealed interface ParsingResult {
  data class Success(val settings: Map<String, JsonElement>) : ParsingResult
  data class Failure(val message: String) : ParsingResult
}

data class SettingsEntity(override val eid: Int) : Entity {
  val location: SettingsFileLocation by locationAttr
  val settings: Map<String, JsonElement> by settingsAttr

  companion object : EntityType<SettingsEntity>(SettingsEntity::class, ::SettingsEntity) {
    val locationAttr = requiredValue<SettingsFileLocation>("location")
    val settingsAttr = requiredValue<Map<String, JsonElement>>("settings")
  }
}

fun ChangeScope.settingsAt(location: SettingsFileLocation): SettingsEntity =
  SettingsEntity.all().firstOrNull { it.location == location } ?: SettingsEntity.new {
    it[SettingsEntity.locationAttr] = location
    it[SettingsEntity.settingsAttr] = emptyMap()
  }

/** Merges the parsed settings into those of [location] and writes them to its file. */
fun ChangeScope.updateSettingsForFileAddress(location: SettingsFileLocation, result: ParsingResult) {
  val parsed = when (result) {
    is ParsingResult.Success -> result.settings
    is ParsingResult.Failure -> throw IllegalArgumentException(result.message)
  }
  val entity = settingsAt(location)
  val merged = entity.settings + parsed
  SettingsEntity.settingsAttr.set(entity, merged)
  val storage = checkNotNull(context?.get(LocalStorage)) { "no LocalStorage on coroutine context" }
  val file = location.file(storage)
  Files.createDirectories(file.parent)
  Files.writeString(file, defaultJson.encodeToString(JsonObject.serializer(), JsonObject(merged)))
}
