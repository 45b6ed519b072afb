// Stand-in for the frontend's UI components (fleet.frontend.ui.components).
package fleet.frontend.ui.components

import noria.NoriaContext
import org.slf4j.MDC

/** Renders [content] with the MDC entries set, so what it logs carries them. */
fun NoriaContext.withMdc(mdc: Map<String, String>, content: NoriaContext.() -> Unit) {
  val outer = MDC.getCopyOfContextMap()
  mdc.forEach { (k, v) -> MDC.put(k, v) }
  try {
    content()
  }
  finally {
    if (outer == null) MDC.clear() else MDC.setContextMap(outer)
  }
}
