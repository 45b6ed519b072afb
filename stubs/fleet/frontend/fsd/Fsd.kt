// Stand-in for the frontend's file system services (fleet.frontend.fsd).
package fleet.frontend.fsd

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.settings.SettingsEntity
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.file
import fleet.common.settings.settingsAt
import fleet.dock.api.LocalStorage
import fleet.util.parseJsonSettingsToJsonElement
import java.nio.file.Files
import kotlinx.serialization.json.JsonObject

/** Brings the local settings file into the store, where the frontend reads its settings. */
fun ChangeScope.watchLocalSettings() {
  val storage = context?.get(LocalStorage) ?: return
  val file = SettingsFileLocation.Local.file(storage)
  if (!Files.exists(file)) return
  val settings = parseJsonSettingsToJsonElement(Files.readString(file)) as JsonObject
  SettingsEntity.settingsAttr.set(settingsAt(SettingsFileLocation.Local), settings)
}
