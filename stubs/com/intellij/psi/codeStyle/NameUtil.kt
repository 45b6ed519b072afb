// Stand-in for the IDE platform's name matcher (com.intellij.psi.codeStyle): the pattern's letters
// must appear in the name in order; the case rule says which of them must match in case too.
package com.intellij.psi.codeStyle

fun interface MinusculeMatcher {
  fun matches(name: String): Boolean
}

object NameUtil {
  enum class MatchingCaseSensitivity { NONE, FIRST_LETTER, ALL }

  fun buildMatcher(pattern: String, caseSensitivity: MatchingCaseSensitivity): MinusculeMatcher = MinusculeMatcher { name ->
    var from = 0
    pattern.withIndex().all { (i, p) ->
      val exact = caseSensitivity == MatchingCaseSensitivity.ALL || (caseSensitivity == MatchingCaseSensitivity.FIRST_LETTER && i == 0)
      // Any in-order subsequence matches, unlike the IDE's camel-hump matcher.
      val at = (from until name.length).firstOrNull { j -> name[j] == p || (!exact && name[j].equals(p, ignoreCase = true)) }
      at?.also { from = it + 1 } != null
    }
  }
}
