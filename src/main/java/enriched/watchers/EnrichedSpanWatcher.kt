package enriched.watchers

import android.text.SpanWatcher
import android.text.Spannable

/**
 * Spans the editor's whole text (WatcherEditableFactory keeps it so). The reactions to span
 * changes belong to the editor view's library; none is held here.
 */
class EnrichedSpanWatcher : SpanWatcher {
  override fun onSpanAdded(text: Spannable, what: Any, start: Int, end: Int) {}

  override fun onSpanRemoved(text: Spannable, what: Any, start: Int, end: Int) {}

  override fun onSpanChanged(text: Spannable, what: Any, ostart: Int, oend: Int, nstart: Int, nend: Int) {}
}
