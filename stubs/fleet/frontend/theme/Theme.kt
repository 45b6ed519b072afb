// Stand-in for the frontend's themes (fleet.frontend.theme): the built-in default theme and themes
// the user keeps as JSON files of colours.
package fleet.frontend.theme

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.dock.api.DockPaths
import fleet.dock.api.SelectedThemeState
import fleet.kernel.change
import fleet.util.serialization.defaultJson
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.coroutines.coroutineContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import noria.model.Theme

val defaultTheme = Theme("default", mapOf("background" to "#1e1f22", "foreground" to "#dfe1e5"))

data class ThemeEntity(override val eid: Int) : Entity {
  val theme: Theme by themeAttr

  companion object : EntityType<ThemeEntity>(ThemeEntity::class, ::ThemeEntity) {
    val themeAttr = requiredValue<Theme>("theme")
  }
}

suspend fun registerDefaultTheme() {
  change {
    if (ThemeEntity.all().none { it.theme.id == defaultTheme.id }) ThemeEntity.new { it[ThemeEntity.themeAttr] = defaultTheme }
  }
}

suspend fun editableThemesDirPath(): Path =
  checkNotNull(coroutineContext[DockPaths]) { "no DockPaths on coroutine context" }.home.resolve("themes")

/** The selected theme, else the one the dock's preferences name, from `<dir>/<id>.json`; else the default. */
fun loadStartupNoriaTheme(preferences: Properties, dir: Path, prefs: SelectedThemeState): Theme {
  val id = prefs.themeId.value ?: preferences.getProperty("theme") ?: return defaultTheme
  val file = dir.resolve("$id.json")
  if (!Files.exists(file)) return defaultTheme
  return Theme(id, (defaultJson.parseToJsonElement(Files.readString(file)) as JsonObject).mapValues { it.value.jsonPrimitive.content })
}
