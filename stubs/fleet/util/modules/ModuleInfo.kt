// Stand-in for the editor platform's module descriptor (fleet.util.modules).
package fleet.util.modules

data class ModuleInfo(val name: String)
