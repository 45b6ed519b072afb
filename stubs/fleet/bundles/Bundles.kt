// Stand-in for the editor platform's plugin bundles (fleet.bundles): the plugins a configuration
// resolves to, their layers and vendors.
package fleet.bundles

import fleet.kernel.plugins.Plugin
import java.util.ServiceLoader

val workspaceLayers: Set<String> = setOf("workspace")
val frontendLayers: Set<String> = setOf("frontend")

class ResolvedPluginsConfig(val plugins: List<Plugin<*>>)

/** The plugins that the bundle lists in its services file. */
fun bundledPluginsConfig(): ResolvedPluginsConfig =
  ResolvedPluginsConfig(ServiceLoader.load(Plugin::class.java, Plugin::class.java.classLoader).toList())

data class PluginDescriptor(val id: String, val vendor: String) {
  companion object {
    const val PLATFORM_VENDOR = "platform"
  }
}

enum class PluginVendor {
  Platform, ThirdParty;

  fun isSafeToReport(): Boolean = this == Platform
}

/** Code outside any plugin belongs to the platform. */
fun getVendorType(plugin: PluginDescriptor?): PluginVendor =
  if (plugin == null || plugin.vendor == PluginDescriptor.PLATFORM_VENDOR) PluginVendor.Platform else PluginVendor.ThirdParty

/** Resolves a loaded plugin to its coordinates; a plugin jar names its vendor in its manifest. */
class CoordinatesResolution {
  fun descriptor(plugin: Plugin<*>): PluginDescriptor =
    PluginDescriptor(plugin.javaClass.name, plugin.javaClass.`package`?.implementationVendor ?: PluginDescriptor.PLATFORM_VENDOR)
}
