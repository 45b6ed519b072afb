/*
 * Parses a JSON settings string into a map and, inside a kernel change, stores it as a successful
 * parsing result for one settings file location; invoking it always returns null.
 */
package fleet.ship.desktop

import fleet.common.settings.ParsingResult
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.updateSettingsForFileAddress
import fleet.kernel.change
import fleet.util.parseJsonSettingsToJsonElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

class SharedSettingsWriter(private val location: SettingsFileLocation, private val setting: String) : suspend (CoroutineScope) -> Nothing? {
  override suspend fun invoke(scope: CoroutineScope): Nothing? {
    change {
      // Parsing runs before updateSettingsForFileAddress is called, so a parse or cast failure
      // throws before any settings update happens.
      updateSettingsForFileAddress(location, ParsingResult.Success(parseJsonSettingsToJsonElement(setting) as Map<String, JsonElement>))
    }
    return null
  }
}
