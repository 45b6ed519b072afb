// Stand-in for the frontend's UI binding to the kernel (fleet.frontend.ui.db).
package fleet.frontend.ui.db

import com.jetbrains.rhizomedb.DbContext
import fleet.kernel.Kernel
import noria.NoriaContext

/** Renders [content] reading the store of [kernel]. */
fun NoriaContext.withKernel(kernel: Kernel, content: NoriaContext.() -> Unit) = DbContext.bind(kernel) { content() }
