/*
 * Checks, under Robolectric, how SelectionSpanManager follows the selection of an EnrichedView
 * made inside the running React context. The tests look at which link and mention lie under the
 * selection, what events go to JavaScript and what span state the view keeps. Events are read back
 * from the ReactNativeJS log tag, with each receiveEvent line for view 42 trimmed to its name and
 * data. Each test builds a fresh view and manager, and clears the log when only later events
 * matter.
 */
package enriched.text

import android.text.SpannableStringBuilder
import android.text.Spanned
import com.solridex.habit.tracker.MainApplication
import com.solridex.habit.tracker.ReactTestApp
import com.swmansion.enriched.EnrichedView
import enriched.spans.LinkSpan
import enriched.spans.MentionSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SelectionSpanManagerTest {
  /** The editor view, made in the running React instance's context, holding [text]. */
  private fun editor(text: CharSequence): EnrichedView {
    // Starting the app first makes currentReactContext non-null for the !! below.
    ReactTestApp.start()
    val context = (RuntimeEnvironment.getApplication() as MainApplication).reactHost.currentReactContext!!
    return EnrichedView(context).apply {
      // 42 is the id that events() strips from each logged receiveEvent line.
      id = 42
      setText(text)
    }
  }

  /** "See Docs\n@ann here" with a link on "Docs" and a mention on "@ann". */
  private fun linkAndMentionEditor(): EnrichedView {
    val text = SpannableStringBuilder("See Docs\n@ann here")
    // Span ends are exclusive: 4..8 covers Docs, the newline sits at 8, and 9..13 covers @ann.
    text.setSpan(LinkSpan("https://docs.example"), 4, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    text.setSpan(MentionSpan("@", mapOf("id" to "7")), 9, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return editor(text)
  }

  /** The events JavaScript received, as "name data". */
  private fun events() = ShadowLog.getLogsForTag("ReactNativeJS").map { it.msg.removePrefix("receiveEvent[42, ").removeSuffix("]") }

  @Test
  fun reportsTheLinkAndMentionUnderTheSelection() {
    val view = linkAndMentionEditor()
    val selection = SelectionSpanManager(view)

    // A caret at 6 is inside Docs, so the whole link is reported while the mention and the
    // selection text are empty.
    selection.setSelection(6, 6)
    // 10..12 lies within @ann, so the link is reset with the selected text and an empty url, and
    // the full mention is reported.
    selection.setSelection(10, 12)

    assertEquals(
      listOf(
        "onLinkDetected, {text=Docs, url=https://docs.example, start=4, end=8}",
        "onMentionDetected, {text=, indicator=, payload={}}",
        "onChangeSelection, {text=, start=6, end=6}",
        "onLinkDetected, {text=an, url=, start=10, end=12}",
        "onMentionDetected, {text=@ann, indicator=@, payload={\"id\":\"7\"}}",
        "onChangeSelection, {text=an, start=10, end=12}"
      ),
      events()
    )
    // spanState holds each active span's start offset, 9 for @ann, or null when no span of that
    // kind is active.
    assertEquals(mapOf("link" to null, "mention" to 9), view.spanState)
  }

  @Test
  fun aSelectionPartlyOverALinkAndAMentionResetsThem() {
    val view = linkAndMentionEditor()
    val selection = SelectionSpanManager(view)
    selection.setSelection(6, 6)
    ShadowLog.clear()

    // 6..11 runs from inside Docs into @ann without covering either, so both are reset and carry
    // the selected text.
    selection.setSelection(6, 11)

    assertEquals(
      listOf(
        "onLinkDetected, {text=cs\n@a, url=, start=6, end=11}",
        "onMentionDetected, {text=cs\n@a, indicator=, payload={}}",
        "onChangeSelection, {text=cs\n@a, start=6, end=11}"
      ),
      events()
    )
    assertEquals(mapOf("link" to null, "mention" to null), view.spanState)
  }

  @Test
  fun selectionEdgesAreOrderedKeptWithinTheTextAndWidenedToParagraphs() {
    val view = editor("ab\ncd\nef")
    val selection = SelectionSpanManager(view)

    // The edges 20 and 4 are swapped, and 20 is cut to the text length 8; the paragraph range
    // widens 4 back to 3, the start of cd.
    selection.setSelection(20, 4)
    assertEquals(Pair(4, 8), selection.selectionRange)
    assertEquals(Pair(3, 8), selection.paragraphSelectionRange)

    // -1 keeps that edge.
    selection.setSelection(-1, 5)
    assertEquals(Pair(4, 5), selection.selectionRange)
    assertEquals(Pair(3, 5), selection.paragraphSelectionRange)

    // A caret at 1 widens to the first paragraph, 0..2, which stops before the newline at 2.
    selection.setSelection(1, 1)
    assertEquals(Pair(0, 2), selection.paragraphSelectionRange)
    // At 6, the start of ef, the caret widens to 6..8.
    selection.setSelection(6, 6)
    assertEquals(Pair(6, 8), selection.paragraphSelectionRange)
  }

  @Test
  fun eventsGoOutOnlyForChanges() {
    // The second paragraph holds only the zero-width space, at offset 5, and the text length is 6.
    val text = SpannableStringBuilder("Docs\n\u200B")
    text.setSpan(LinkSpan("https://docs.example"), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    val view = editor(text)
    val selection = SelectionSpanManager(view)
    selection.setSelection(1, 1)
    ShadowLog.clear()

    // The same link again: only the selection is reported.
    selection.setSelection(2, 2)
    // An unchanged selection reports nothing.
    selection.setSelection(2, -1)
    // A caret on the empty paragraph's zero-width space moves past it, and nothing is stored.
    selection.setSelection(5, 5)

    assertEquals(listOf("onChangeSelection, {text=, start=2, end=2}"), events())
    assertEquals(Pair(2, 2), selection.selectionRange)
    // 6 is the text's length, just past the zero-width space.
    assertEquals(6, view.selectionStart)

    // updateSpanState is expected to clear the removingMany flag set here.
    view.setRemovingMany(true)
    selection.updateSpanState()
    assertFalse(view.isRemovingMany())
  }
}
