// Stand-in for the UI's text matching (fleet.compose.theme.text): how a filter matches list items.
package fleet.compose.theme.text

import androidx.compose.runtime.staticCompositionLocalOf

fun interface Matcher {
  fun matches(text: String): Boolean
}

fun interface TextMatching {
  enum class CaseSensitivity { FirstLetter, None, All }

  fun matcher(filter: String, caseSensitivity: CaseSensitivity): Matcher
}

val LocalTextMatching = staticCompositionLocalOf<TextMatching> { error("no TextMatching provided") }
