// Stand-in for the editor platform's module layer cache (fleet.codecache); plugins here come from the
// class path, so the loader only names the layer they are resolved against.
package fleet.codecache

class ModuleLayerLoader(val parent: ModuleLayer = ModuleLayer.boot())
