// Stand-in for the editor frontend's core (fleet.frontend): the application and frontend entities,
// plugin keys, and the frontend's plugin configuration.
package fleet.frontend

import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.HostId
import fleet.bundles.ResolvedPluginsConfig
import fleet.bundles.bundledPluginsConfig
import fleet.common.FusApiEntity
import fleet.common.plugins.AppliedPluginsConfigEntity
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.appliedPluginsConfig
import fleet.dock.api.ShipId
import fleet.kernel.change
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

data class ApplicationEntity(override val eid: Int) : Entity {
  var hostId: HostId by hostIdAttr
  var localServicesHostId: HostId by localServicesHostIdAttr

  companion object : EntityType<ApplicationEntity>(ApplicationEntity::class, ::ApplicationEntity) {
    val hostIdAttr = requiredValue<HostId>("hostId")
    val localServicesHostIdAttr = requiredValue<HostId>("localServicesHostId")
  }
}

val application: ApplicationEntity get() = ApplicationEntity.single()

data class FrontendEntity(override val eid: Int) : Entity {
  var shipParams: Any? by shipParamsAttr
  var shipId: ShipId by shipIdAttr

  companion object : EntityType<FrontendEntity>(FrontendEntity::class, ::FrontendEntity) {
    val shipParamsAttr = optionalValue<Any>("shipParams")
    val shipIdAttr = requiredValue<ShipId>("shipId")
  }
}

object FrontendPlugin : Plugin.Key<Unit>

enum class FrontendPluginsMode { FollowWorkspace, Standalone }

val LocalPluginScope = staticCompositionLocalOf<PluginScope> { error("no plugin scope provided") }

/** Key in the kernel's meta of the window manager the frontend draws with. */
object WindowManagerKernelKey

/** The frontend installs the plugins that the bundle lists. */
fun frontendResolvedPluginConfigs(): Flow<ResolvedPluginsConfig> = flowOf(bundledPluginsConfig())

suspend fun pluginsConfigResolution(mode: PluginConfigResolutionMode, provideMarketplaceRepository: Boolean) {
  change { AppliedPluginsConfigEntity.modeAttr.set(appliedPluginsConfig(this), mode) }
}

/** Records which statistics channels the frontend has; none of them needs a restart here. */
suspend fun createFusConfigAndQuitIfNeeded() {
  change { db.meta["fusConfig"] = FusApiEntity.all().map { it.kind } }
}
