/*
 * Accepts two strings, ignores them and returns null on every call.
 */
package fleet.ship.desktop

internal object WithFusApisStringsNoOp : (String, String) -> Nothing? {
  override fun invoke(p1: String, p2: String): Nothing? = null
}
