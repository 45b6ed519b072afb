/*
 * Builds a custom-rule producer that finds validators by id and keeps a rule only when the vendor
 * of the plugin owning the rule's class is safe to report, resolved through that class's module
 * layer.
 */
package fleet.ship.desktop.fus

import com.jetbrains.rhizomedb.lookup
import fleet.bundles.PluginVendor
import fleet.bundles.getVendorType
import fleet.common.fus.customValidatorsById
import fleet.dock.connectors.fus.ValidationRule
import fleet.kernel.plugins.PluginLayerEntity
import fleet.reporting.fus.impl.CustomRuleProducer

/**
 * The first lambda resolves validators by id; the second gates each rule by its runtime class's
 * vendor.
 */
fun validationRuleProducer(): CustomRuleProducer<ValidationRule> =
  CustomRuleProducer(
    { customValidatorsById(it) },
    { customValidationRule ->
      findVendorTypeByClass(customValidationRule.javaClass).isSafeToReport()
    }
  )

// Resolves the vendor of the plugin whose module layer contains the class
private fun findVendorTypeByClass(cls: Class<out Any>): PluginVendor =
  if (cls.module == null) {
    PluginVendor.Platform
  }
  else {
    // The first entity whose module layer matches is used; with no match, a null plugin is passed
    // to getVendorType.
    getVendorType(lookup(PluginLayerEntity::moduleLayer, cls.module.layer).firstOrNull()?.plugin?.plugin)
  }
