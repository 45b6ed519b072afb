/*
 * Binds a fixed kernel to a scope-and-kernel body so that it can be invoked with just a scope.
 */
package fleet.ship.desktop

import fleet.kernel.Kernel
import kotlinx.coroutines.CoroutineScope

private class WithLoadedShipBody(
  private val body: suspend (CoroutineScope, Kernel) -> Unit,
  private val kernel: Kernel,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope): Unit {
    body(scope, kernel)
  }
}
