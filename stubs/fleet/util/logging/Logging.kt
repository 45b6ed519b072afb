// Stand-in for the editor platform's logging facade (fleet.util.logging), over slf4j.
package fleet.util.logging

import kotlin.reflect.KClass
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class KLogger(private val logger: Logger) {
  val isDebugEnabled: Boolean get() = logger.isDebugEnabled
  val isInfoEnabled: Boolean get() = logger.isInfoEnabled

  fun trace(message: String) = logger.trace(message)
  fun debug(message: String) = logger.debug(message)
  fun info(message: String) = logger.info(message)
  fun info(message: () -> String) {
    if (logger.isInfoEnabled) logger.info(message())
  }
  fun error(e: Throwable, message: String? = null) = logger.error(message ?: e.message, e)
}

object KLoggers {
  fun logger(owner: KClass<*>): KLogger = KLogger(LoggerFactory.getLogger(owner.java))
}
