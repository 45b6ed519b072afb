// Stand-in for the platform's plugin configuration (fleet.common.plugins): how a configuration is
// resolved, and the trust of the applied one.
package fleet.common.plugins

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.change

enum class PluginConfigResolutionMode { Default, Offline }

data class AppliedPluginsConfigEntity(override val eid: Int) : Entity {
  companion object : EntityType<AppliedPluginsConfigEntity>(AppliedPluginsConfigEntity::class, ::AppliedPluginsConfigEntity) {
    val modeAttr = optionalValue<PluginConfigResolutionMode>("mode")
    val trustedAttr = optionalValue<Boolean>("trusted")
  }
}

fun appliedPluginsConfig(scope: com.jetbrains.rhizomedb.ChangeScope): AppliedPluginsConfigEntity =
  with(scope) { AppliedPluginsConfigEntity.singleOrNull() ?: AppliedPluginsConfigEntity.new {} }

/** The configuration that is applied came with the bundle, so it is trusted. */
suspend fun markAppliedConfigTrusted() {
  change { AppliedPluginsConfigEntity.trustedAttr.set(appliedPluginsConfig(this), true) }
}
