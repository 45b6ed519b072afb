// Stand-in for the editor platform's plugin host (fleet.kernel.plugins): kernels, plugin scopes,
// and the installation that loads the plugins of a resolved configuration and runs their `load`.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.db
import fleet.bundles.CoordinatesResolution
import fleet.bundles.PluginDescriptor
import fleet.bundles.ResolvedPluginsConfig
import fleet.codecache.ModuleLayerLoader
import fleet.kernel.Kernel
import fleet.kernel.KernelMiddleware
import fleet.kernel.change
import fleet.kernel.newKernel
import fleet.util.modules.ModuleInfo
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

interface Plugin<T> {
  interface Key<T>

  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)
}

class PluginScope(val key: Plugin.Key<*>)

/** What a plugin contributes while it loads: entity types and the like, applied in one change. */
class ContributionScope internal constructor(changeScope: ChangeScope) :
  ChangeScope(changeScope.db, changeScope.defaultPart, changeScope.context) {
  fun register(entityType: EntityType<*>) {
    registeredEntityTypes(db).add(entityType)
  }
}

@Suppress("UNCHECKED_CAST")
fun registeredEntityTypes(db: DB): MutableSet<EntityType<*>> =
  db.meta.computeIfAbsent("registeredEntityTypes") { java.util.concurrent.ConcurrentHashMap.newKeySet<EntityType<*>>() } as MutableSet<EntityType<*>>

@Suppress("UNCHECKED_CAST")
fun findPluginScope(key: Plugin.Key<*>): PluginScope =
  (db().meta.computeIfAbsent("pluginScopes") { java.util.concurrent.ConcurrentHashMap<Plugin.Key<*>, PluginScope>() }
    as MutableMap<Plugin.Key<*>, PluginScope>).computeIfAbsent(key) { PluginScope(it) }

/** Runs [f] when the kernel that holds this entity ends. */
@Suppress("UNCHECKED_CAST")
fun Entity.onDispose(pluginScope: PluginScope, f: () -> Unit) {
  (db().meta.computeIfAbsent("onDispose") { java.util.concurrent.CopyOnWriteArrayList<() -> Unit>() } as MutableList<() -> Unit>).add(f)
}

@Suppress("UNCHECKED_CAST")
suspend fun <T> withKernel(middleware: KernelMiddleware, defaultPart: Int = 1, body: suspend CoroutineScope.(Kernel) -> T): T {
  val kernel = newKernel(defaultPart, middleware)
  try {
    return withContext(kernel) { body(kernel) }
  }
  finally {
    (kernel.db.meta["onDispose"] as? List<() -> Unit>)?.forEach { it() }
  }
}

suspend fun <T> withWorkers(body: suspend CoroutineScope.() -> T): T = coroutineScope(body)

data class SelectorContext(val middleware: KernelMiddleware, val context: CoroutineContext)

data class PluginEntity(override val eid: Int) : Entity {
  val plugin: PluginDescriptor by pluginAttr

  companion object : EntityType<PluginEntity>(PluginEntity::class, ::PluginEntity) {
    val pluginAttr = requiredValue<PluginDescriptor>("plugin")
  }
}

/** The module layer a loaded plugin's classes come from (null: the class path). */
data class PluginLayerEntity(override val eid: Int) : Entity {
  val moduleLayer: ModuleLayer? by moduleLayerAttr
  val plugin: PluginEntity? by pluginAttr

  companion object : EntityType<PluginLayerEntity>(PluginLayerEntity::class, ::PluginLayerEntity) {
    val moduleLayerAttr = optionalValue<ModuleLayer>("moduleLayer")
    val pluginAttr = optionalValue<PluginEntity>("plugin")
  }
}

/**
 * Loads the plugins of the first resolved configuration into the kernel of the layers' selector
 * context: each plugin's `load` runs in one change, and is recorded with its layer. Then [body] runs.
 */
suspend fun pluginsInstallation(
  resolvedPluginConfigs: Flow<ResolvedPluginsConfig>,
  coordinatesResolution: CoordinatesResolution,
  loader: ModuleLayerLoader,
  dockModuleLayerLoader: ((Any, Set<ModuleInfo>) -> ModuleLayer)?,
  parentLayers: List<ModuleLayer>,
  selectorContexts: Map<String, SelectorContext>,
  optionalLayers: Set<String>,
  async: Boolean,
  body: suspend CoroutineScope.() -> Unit,
) {
  val config = resolvedPluginConfigs.first()
  val kernel = selectorContexts.values.firstNotNullOfOrNull { it.context[Kernel] }
  withContext(kernel ?: EmptyCoroutineContext) {
    for (plugin in config.plugins) {
      change {
        with(plugin) { ContributionScope(this@change).load(findPluginScope(plugin.key)) }
        val descriptor = PluginEntity.new { it[PluginEntity.pluginAttr] = coordinatesResolution.descriptor(plugin) }
        PluginLayerEntity.new {
          it[PluginLayerEntity.moduleLayerAttr] = plugin.javaClass.module.layer
          it[PluginLayerEntity.pluginAttr] = descriptor
        }
      }
    }
  }
  coroutineScope(body)
}
