/*
 * A plugin whose load step registers two entities and the FreezeReports event log group under
 * FusApiKind.Main.
 */
package fleet.ship.desktop

import fleet.common.fus.eventLogGroup
import fleet.dock.connectors.fus.FusApiKind
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope

class ShipDesktopPlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit>
    get() = ShipDesktopPlugin

  /**
   * The companion object is the key that the key property returns, so there is one key per plugin
   * class.
   */
  companion object : Plugin.Key<Unit>

  override fun ContributionScope.load(pluginScope: PluginScope) {
    register(FrontendExistEntity)
    register(LocalWorkspaceInitializedEntity)
    eventLogGroup(FreezeReports::eventGroup, FusApiKind.Main)
  }

}
