/*
 * Runs a scope-and-kernel body inside withRete, which takes a scope-only body, so the kernel is
 * bound into a wrapper first.
 */
package fleet.ship.desktop

import fleet.kernel.Kernel
import fleet.kernel.rete.withRete
import kotlinx.coroutines.CoroutineScope

internal class WithFrontendKernelRete(private val body: suspend (CoroutineScope, Kernel) -> Unit) : suspend (CoroutineScope, Kernel) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, kernel: Kernel) {
    // The kernel given here is captured once per call and passed unchanged to the wrapped body.
    withRete(body = WithFrontendKernelBody(body, kernel))
  }
}
