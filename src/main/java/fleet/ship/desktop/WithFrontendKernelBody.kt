/*
 * Binds a fixed kernel to a two-argument suspend body, so the body can run where callers supply
 * only a coroutine scope.
 */
package fleet.ship.desktop

import fleet.kernel.Kernel
import kotlinx.coroutines.CoroutineScope

internal class WithFrontendKernelBody(
  private val body: suspend (CoroutineScope, Kernel) -> Unit,
  private val kernel: Kernel,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope): Unit {
    body(scope, kernel)
  }
}
