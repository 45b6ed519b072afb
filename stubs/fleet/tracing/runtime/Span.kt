// Stand-in for the editor platform's finished span record (fleet.tracing.runtime).
package fleet.tracing.runtime

data class Span(val name: String, val durationNanos: Long)
