// Stand-in for Compose's composition locals (androidx.compose.runtime): values provided to the
// content that renders inside a provider, on the rendering thread.
package androidx.compose.runtime

class ProvidedValue<T>(val compositionLocal: CompositionLocal<T>, val value: T)

open class CompositionLocal<T>(private val defaultFactory: () -> T) {
  @Suppress("UNCHECKED_CAST")
  val current: T
    get() {
      val provided = provided.get()
      return if (provided.containsKey(this)) provided[this] as T else defaultFactory()
    }

  internal companion object {
    val provided: ThreadLocal<Map<CompositionLocal<*>, Any?>> = ThreadLocal.withInitial { emptyMap() }
  }
}

class ProvidableCompositionLocal<T>(defaultFactory: () -> T) : CompositionLocal<T>(defaultFactory) {
  infix fun provides(value: T): ProvidedValue<T> = ProvidedValue(this, value)
}

fun <T> compositionLocalOf(defaultFactory: () -> T): ProvidableCompositionLocal<T> = ProvidableCompositionLocal(defaultFactory)

/**
 * Identical to compositionLocalOf here; in Compose a changed static local recomposes all provided
 * content.
 */
fun <T> staticCompositionLocalOf(defaultFactory: () -> T): ProvidableCompositionLocal<T> = ProvidableCompositionLocal(defaultFactory)

/** Later values for the same local win. */
fun CompositionLocalProvider(vararg values: ProvidedValue<*>, content: () -> Unit) {
  val outer = CompositionLocal.provided.get()
  CompositionLocal.provided.set(outer + values.map { it.compositionLocal to it.value })
  try {
    content()
  }
  finally {
    CompositionLocal.provided.set(outer)
  }
}
