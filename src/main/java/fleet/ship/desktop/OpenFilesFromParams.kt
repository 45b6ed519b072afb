/*
 * Decodes the JSON request carried in params into LocalWorkspaceParams and opens or creates the
 * files it describes.
 */
package fleet.ship.desktop

import fleet.dock.connectors.LocalWorkspaceParams
import fleet.frontend.workspace.openOrCreateFilesFromRequest
import fleet.util.serialization.defaultJson

suspend fun openFilesFromParams(params: Map<String, Any?>) {
  // The cast throws if "request" is absent, null or not a string.
  openOrCreateFilesFromRequest(defaultJson.decodeFromString(LocalWorkspaceParams.serializer(), params["request"] as String))
}
