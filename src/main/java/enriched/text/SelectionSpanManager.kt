/*
 * Tracks the selection of an EnrichedView and, after each accepted change, works out which inline,
 * block, multiline and updatable spans cover it. It writes each span's start, or null, into the
 * view's spanState map. setSelection normalizes and clamps the incoming range, moves the caret
 * past a zero-width space at a line start, then calls updateSpanState and dispatches a
 * SelectionChangeEvent. Link and mention lookups also emit LinkEvent or MentionEvent, but only
 * when the values differ from the last ones cached in linkState and mentionState.
 */
package enriched.text

import android.text.Editable
import android.text.Spannable
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.swmansion.enriched.EnrichedView
import enriched.events.LinkEvent
import enriched.events.MentionEvent
import enriched.events.SelectionChangeEvent
import enriched.spans.LinkSpan
import enriched.spans.MentionSpan
import enriched.spans.SpanRegistry
import org.json.JSONObject

class SelectionSpanManager(private val view: EnrichedView) {
  var selectionStart = 0
    private set
  var selectionEnd = 0
    private set

  /**
   * Holds the last emitted link text and url, so moving the selection within the same link
   * dispatches no new LinkEvent.
   */
  private var linkState: MutableMap<String, String> = mutableMapOf("text" to "", "url" to "")
  /**
   * Holds the same cache for mentions; the "indicator" key starts absent, so comparisons fall back
   * to "".
   */
  private var mentionState: MutableMap<String, String> = mutableMapOf("text" to "", "payload" to "")

  /**
   * The text is the editable slice start..end. A null link yields an empty url, which is how "not
   * in a link" reaches JS.
   */
  private fun emitLinkEvent(editable: Spannable, link: LinkSpan?, start: Int, end: Int) {
    val text = editable.subSequence(start, end).toString()
    val url = link?.url ?: ""
    if (text != linkState["text"] || url != linkState["url"]) {
      linkState["text"] = text
      linkState["url"] = url

      val reactContext = view.context as ReactContext
      val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
      val eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, view.id)

      eventDispatcher?.dispatchEvent(
        LinkEvent(
          surfaceId,
          view.id,
          text,
          url,
          start,
          end,
          view.experimentalSynchronousEvents
        )
      )
    }
  }

  private fun emitMentionEvent(
    editable: Spannable,
    mention: MentionSpan?,
    start: Int,
    end: Int
  ) {
    val text = editable.subSequence(start, end).toString()
    val attributes = mention?.attributes ?: emptyMap()
    val indicator = mention?.indicator ?: ""

    // The attributes are serialized to a JSON string so they compare by content; empty attributes
    // give "{}".
    val payload = JSONObject(attributes).toString()

    if (text != (mentionState["text"] ?: "")
      || payload != (mentionState["payload"] ?: "")
      || indicator != (mentionState["indicator"] ?: "")
    ) {
      mentionState["text"] = text
      mentionState["payload"] = payload
      mentionState["indicator"] = indicator

      val reactContext = view.context as ReactContext
      val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
      val eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, view.id)

      eventDispatcher?.dispatchEvent(
        MentionEvent(
          surfaceId,
          view.id,
          text,
          indicator,
          payload,
          view.experimentalSynchronousEvents
        ),
      )
    }
  }

  /**
   * Dispatched on every accepted selection change without deduplication; the text is empty for a
   * collapsed caret.
   */
  private fun emitSelectionChange(editable: Editable?, start: Int, end: Int) {
    if (editable == null) {
      return
    }

    val reactContext = view.context as ReactContext
    val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
    val eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, view.id)
    val text = editable.subSequence(start, end).toString()

    eventDispatcher?.dispatchEvent(
      SelectionChangeEvent(
        surfaceId,
        view.id,
        text,
        start,
        end,
        view.experimentalSynchronousEvents
      ),
    )
  }

  // Start of the last span covering the selection; a caret sitting at a span's start clears the match
  private fun findSpanStartInSelection(type: Class<*>): Int? {
    val (start, end) = selectionRange
    val editable = view.text as Spannable

    var styleStart: Int? = null

    for (span in editable.getSpans(start, end, type)) {
      val spanStart = editable.getSpanStart(span)
      val spanEnd = editable.getSpanEnd(span)
      // A collapsed caret exactly at a span's start counts as outside that span and clears any
      // earlier match. For a bold span 5..10, a caret at 5 yields null, while a caret at 10 still
      // yields 5.
      if (start == end && start == spanStart) {
        styleStart = null
        continue
      }
      // Later matches overwrite earlier ones, so the last covering span in getSpans order wins.
      if (start >= spanStart && end <= spanEnd) {
        styleStart = spanStart
      }
    }

    return styleStart
  }

  // Every selected line must be covered exactly by its own span
  private fun findMultilineSpanStart(type: Class<*>): Int? {
    val (paragraphStart, paragraphEnd) = paragraphSelectionRange
    val editable = view.text as Spannable

    // Line bounds advance by the line length plus one for the newline. For "abc\ndefghij" the
    // lines are 0..3 and 4..11, each needs an exactly matching span, and the result is 4.
    val lines = editable
      .subSequence(paragraphStart, paragraphEnd)
      .toString()
      .split("\n")

    var lastStart: Int? = null
    var lineStart = paragraphStart

    for (line in lines) {
      val lineEnd = lineStart + line.length
      var spanStart: Int? = null

      for (span in editable.getSpans(lineStart, lineEnd, type)) {
        val start = editable.getSpanStart(span)
        val end = editable.getSpanEnd(span)

        if (start == lineStart && end == lineEnd) {
          spanStart = start
          break
        }
      }

      // One uncovered line makes the whole multiline style report null.
      if (spanStart == null) {
        return null
      }

      lastStart = spanStart
      lineStart = lineEnd + 1
    }

    return lastStart
  }

  private fun findSpanStartAtSelection(type: Class<*>): Int? {
    // Uses paragraph bounds instead of the raw selection, so a caret anywhere in a paragraph
    // matches a block span spanning that paragraph.
    val (start, end) = paragraphSelectionRange
    val editable = view.text as Spannable

    // Returns the first span that holds the whole paragraph range, in getSpans order.
    for (span in editable.getSpans(start, end, type)) {
      val spanStart = editable.getSpanStart(span)
      val spanEnd = editable.getSpanEnd(span)
      if (start >= spanStart && end <= spanEnd) {
        return spanStart
      }
    }

    return null
  }

  /**
   * Unlike the other finders, this one also emits link and mention events as a side effect. For
   * other updatable types it only returns the start of the first covering span.
   */
  private fun updateSpanAtSelection(type: Class<*>): Int? {
    val (start, end) = selectionRange
    val editable = view.text as Spannable

    val spans = editable.getSpans(start, end, type)
    val isLink = type == LinkSpan::class.java
    val isMention = type == MentionSpan::class.java

    // With no span of this type holding the whole selection, an empty event is sent so JS state
    // resets.
    val covered = spans.any { start >= editable.getSpanStart(it) && end <= editable.getSpanEnd(it) }
    if (isLink && !covered) {
      emitLinkEvent(editable, null, start, end)
      return null
    } else if (isMention && !covered) {
      emitMentionEvent(editable, null, start, end)
      return null
    }

    for (span in spans) {
      val spanStart = editable.getSpanStart(span)
      val spanEnd = editable.getSpanEnd(span)
      if (start >= spanStart && end <= spanEnd) {
        // The type checks allow the smart cast. The event carries the span's full bounds and text,
        // not the selection's.
        if (isLink && (span is LinkSpan)) {
          emitLinkEvent(editable, span, spanStart, spanEnd)
        } else if (isMention && (span is MentionSpan)) {
          emitMentionEvent(editable, span, spanStart, spanEnd)
        }

        return spanStart
      }
    }

    return null
  }

  /**
   * Orders the stored bounds and clamps them below at 0; for example, a stored start 7 and end 3
   * give (3, 7).
   */
  val selectionRange: Pair<Int, Int>
    get() {
      val selStart = selectionStart.coerceAtMost(selectionEnd).coerceAtLeast(0)
      val selEnd = selectionEnd.coerceAtLeast(selectionStart).coerceAtLeast(0)

      return Pair(selStart, selEnd)
    }

  /**
   * The ordered selection is widened by SelectionRanges.paragraphBounds on the current view text.
   */
  val paragraphSelectionRange: Pair<Int, Int>
    get() {
      val (start, end) = selectionRange
      return SelectionRanges.paragraphBounds(view.text as Spannable, start, end)
    }

  private fun isZeroWidthSpaceAt(start: Int, end: Int): Boolean {
    // A view with null text never reports a zero-width space.
    val text = view.text ?: return false

    // Support caret position (start == end). In that case we check whether
    // the caret is at the zero-width char.
    if (start == end) {
      // The character before the caret must be a newline, or the caret is at the text start
      val hasPadding = if (start > 0) {
        val before = text.subSequence(start - 1, start).toString()
        before == "\n"
      } else {
        true
      }

      // Inspect the character at the caret. If caret is at end (start == length)
      // there is no character after it, so it can't be the zero-width char.
      val hasZeroWidthChar = if (start < text.length) {
        val atChar = text.subSequence(start, start + 1).toString()
        atChar == "\u200B"
      } else {
        false
      }

      return hasPadding && hasZeroWidthChar
    }

    // For ranges, return true when the range covers exactly the single zero-width char
    val selected = text.subSequence(start, end).toString()

    return selected == "\u200B"
  }

  /**
   * A bound of -1, or one equal to the stored value, keeps the stored value. For example,
   * setSelection(-1, 8) with a stored (3, 5) gives (3, 8) and counts as a change.
   */
  fun setSelection(start: Int, end: Int) {
    val oldStart = selectionStart
    val oldEnd = selectionEnd
    var hasChanges = false
    var newStart = start
    var newEnd = end

    if (newStart != -1 && newStart != oldStart) {
      hasChanges = true
    } else {
      newStart = oldStart
    }

    if (newEnd != -1 && newEnd != oldEnd) {
      hasChanges = true
    } else {
      newEnd = oldEnd
    }

    val length = (view.text?.length ?: 0)

    // The bounds are ordered and clamped into 0..length; for example, (9, 4) on text of length 6
    // becomes (4, 6).
    val normStart = newStart.coerceAtMost(newEnd).coerceAtLeast(0).coerceAtMost(length)
    val normEnd = newEnd.coerceAtLeast(newStart).coerceAtLeast(0).coerceAtMost(length)

    // Keep the zero-width space from being selected
    val isZWS = isZeroWidthSpaceAt(normStart, normEnd)
    val isLocked = view.isInputLocked()

    // This check runs even when nothing changed, so a selection resting on the zero-width
    // character is always moved. That return skips storing the range, updating spans and the event
    // in this call. While input is locked, the character stays selectable.
    if (isZWS && !isLocked) {
      // If the caret/selection currently sits at the zero-width char position,
      // move caret to the position right after the zero-width char
      view.setSelection(normStart + 1)
      return
    } else {
      if (!hasChanges) {
        return
      }
    }

    // Stored before updateSpanState, because every finder reads selectionRange.
    selectionStart = normStart
    selectionEnd = normEnd

    updateSpanState()
    emitSelectionChange(view.text, normStart, normEnd)
  }

  fun updateSpanState() {
    // Does nothing when the view has no spanState map.
    val spans = view.spanState ?: return

    // During a bulk removal, the inline lookup is skipped once and the flag is cleared, leaving
    // the previous inline entries in place.
    if (!view.isRemovingMany()) {
      for ((type, styleSpan) in SpanRegistry.inlineSpans()) {
        spans[type] = findSpanStartInSelection(styleSpan.spanClass)
      }
    } else {
      view.setRemovingMany(false)
    }

    for ((type, blockSpan) in SpanRegistry.blockSpans()) {
      spans[type] = findSpanStartAtSelection(blockSpan.spanClass)
    }

    for ((type, blockSpan) in SpanRegistry.multilineSpans()) {
      spans[type] = findMultilineSpanStart(blockSpan.spanClass)
    }

    for ((type, updatableSpan) in SpanRegistry.updatableSpans()) {
      spans[type] = updateSpanAtSelection(updatableSpan.spanClass)
    }
  }
}
