/*
 * A two-string function that ignores both arguments and always returns null.
 */
package fleet.ship.desktop

internal object WithFusApisNoOp : (String, String) -> Nothing? {
  override fun invoke(p1: String, p2: String): Nothing? = null
}
