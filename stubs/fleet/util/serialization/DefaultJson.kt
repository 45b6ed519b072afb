// Stand-in for the editor platform's shared JSON settings (fleet.util.serialization).
package fleet.util.serialization

import kotlinx.serialization.json.Json

val defaultJson: Json = Json {
  ignoreUnknownKeys = true
  encodeDefaults = true
}
