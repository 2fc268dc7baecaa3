/*
 * Builds editables that carry the watcher span over their full length, reusing a
 * SpannableStringBuilder source instead of copying it. The watcher is removed first so it is
 * attached only once. SPAN_INCLUSIVE_INCLUSIVE lets the span grow with text inserted at either
 * end.
 */
package enriched.text

import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import enriched.watchers.EnrichedSpanWatcher

class WatcherEditableFactory(private val watcher: EnrichedSpanWatcher) : Editable.Factory() {
  override fun newEditable(source: CharSequence): Editable {
    val editable = source as? SpannableStringBuilder ?: SpannableStringBuilder(source)
    editable.removeSpan(watcher)
    editable.setSpan(watcher, 0, editable.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

    return editable
  }
}
