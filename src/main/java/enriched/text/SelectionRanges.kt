package enriched.text

import android.text.Spannable

object SelectionRanges {
  /**
   * Widens start..end, kept within the text, to the whole paragraphs it touches: from just after
   * the newline before start to the newline after end.
   */
  fun paragraphBounds(text: Spannable, start: Int, end: Int): Pair<Int, Int> {
    val from = text.lastIndexOf('\n', start.coerceIn(0, text.length) - 1) + 1
    val to = text.indexOf('\n', end.coerceIn(0, text.length)).let { if (it == -1) text.length else it }
    return Pair(from.coerceAtMost(to), to)
  }
}
