/*
 * Checks that an EnrichedView using WatcherEditableFactory keeps exactly one EnrichedSpanWatcher
 * spanning its whole text after an insert, an append and a setText of its own text.
 */
package enriched.text

import com.swmansion.enriched.EnrichedView
import enriched.watchers.EnrichedSpanWatcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WatcherEditableFactoryTest {
  @Test
  fun theEditorKeepsOneWatcherOverItsWholeText() {
    val view = EnrichedView(RuntimeEnvironment.getApplication())
    view.setEditableFactory(WatcherEditableFactory(EnrichedSpanWatcher()))

    view.setText("note")
    view.text.insert(0, "> ")
    view.text.append(" more")
    // Setting the editor's own text again must not add a second watcher.
    view.setText(view.text)

    val text = view.text
    val watchers = text.getSpans(0, text.length, EnrichedSpanWatcher::class.java)
    assertEquals(1, watchers.size)
    assertEquals(listOf(0, "> note more".length), listOf(text.getSpanStart(watchers[0]), text.getSpanEnd(watchers[0])))
  }
}
