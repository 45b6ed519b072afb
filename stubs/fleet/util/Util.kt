// Stand-in for the editor platform's utility package (fleet.util): ids, holders of reported errors,
// the loopback host and settings parsing, as the ship code calls them.
package fleet.util

import fleet.util.serialization.defaultJson
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A unique id: letters, digits, '-' and '_' only. */
@Serializable
data class UID(val id: String) {
  init {
    require(id.isNotEmpty() && id.all { it.isLetterOrDigit() || it == '-' || it == '_' }) { "not a UID: '$id'" }
  }

  override fun toString(): String = id

  companion object {
    fun fromString(s: String): UID = UID(s)
    fun random(): UID = UID(UUID.randomUUID().toString().replace("-", "").take(20))
  }
}

typealias AtomicRef<T> = AtomicReference<T>

/** An error logged elsewhere, carried as text: the message it was logged with and the exception. */
@Serializable
data class LogErrorHolder(val logMessage: String?, val exceptionClass: String, val exceptionMessage: String?) {
  val throwable: Throwable get() = RuntimeException("$exceptionClass: $exceptionMessage")
}

data class ExceptionEvent(val throwable: Throwable, val message: String?)

object NetUtils {
  fun localHost(): String = InetAddress.getLoopbackAddress().hostAddress
}

/** Settings files are JSON that may carry // line comments. */
fun parseJsonSettingsToJsonElement(text: String): JsonElement =
  defaultJson.parseToJsonElement(text.lines().joinToString("\n") { it.replace(Regex("^\\s*//.*$"), "") })
