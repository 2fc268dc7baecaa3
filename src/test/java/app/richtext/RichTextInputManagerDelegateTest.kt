/*
 * Checks RichTextInputManagerDelegate, which turns commands and props sent from JavaScript into
 * calls on the editor's view manager. Commands arrive by name with a ReadableArray of arguments,
 * which the delegate reads by position. Props arrive by name with raw values, which it converts to
 * each setter's parameter type. EditorManager records every call as one space-joined line, so the
 * tests compare both the order and the text of these lines. An unknown command or a prop that is
 * not the editor's adds no line.
 */
package app.richtext

import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.BaseViewManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RichTextInputManagerDelegateTest {
  /** The editor's view manager: it hands itself to its delegate and notes each call it gets. */
  private class EditorManager : BaseViewManager<View, Any?>(), RichTextInputManagerInterface {
    val calls = mutableListOf<String>()
    /**
     * Joins all parts with single spaces, so a null prints as null and a ReadableMap or
     * ReadableArray prints through its toString.
     */
    private fun note(vararg parts: Any?) { calls += parts.joinToString(" ") }

    override fun setHtmlStyle(view: View, value: ReadableMap?) = note("htmlStyle", value)
    override fun setAndroidExperimentalSynchronousEvents(view: View, value: Boolean) = note("syncEvents", value)
    override fun setPlaceholderTextColor(view: View, value: Int?) = note("placeholderTextColor", value)
    override fun setLinkRegex(view: View, value: ReadableMap?) = note("linkRegex", value)
    override fun setCursorColor(view: View, value: Int?) = note("cursorColor", value)
    override fun setFontStyle(view: View, value: String?) = note("fontStyle", value)
    override fun setAutoCapitalize(view: View, value: String?) = note("autoCapitalize", value)
    override fun setFontFamily(view: View, value: String?) = note("fontFamily", value)
    override fun setScrollEnabled(view: View, value: Boolean) = note("scrollEnabled", value)
    override fun setMentionIndicators(view: View, value: ReadableArray?) = note("mentionIndicators", value)
    override fun setIsOnChangeTextSet(view: View, value: Boolean) = note("isOnChangeTextSet", value)
    override fun setFontWeight(view: View, value: String?) = note("fontWeight", value)
    override fun setDefaultValue(view: View, value: String?) = note("defaultValue", value)
    override fun setColor(view: View, value: Int?) = note("color", value)
    override fun setFontSize(view: View, value: Float) = note("fontSize", value)
    override fun setPlaceholder(view: View, value: String?) = note("placeholder", value)
    override fun setEditable(view: View, value: Boolean) = note("editable", value)
    override fun setAutoFocus(view: View, value: Boolean) = note("autoFocus", value)
    override fun setIsOnChangeHtmlSet(view: View, value: Boolean) = note("isOnChangeHtmlSet", value)
    override fun setSelectionColor(view: View, value: Int?) = note("selectionColor", value)
    override fun toggleInlineCode(view: View) = note("toggleInlineCode")
    override fun toggleUnorderedList(view: View) = note("toggleUnorderedList")
    override fun addMention(view: View, indicator: String?, text: String?, payload: String?) =
      note("addMention", indicator, text, payload)
    override fun addImage(view: View, uri: String?, width: Float, height: Float) = note("addImage", uri, width, height)
    override fun toggleH1(view: View) = note("toggleH1")
    override fun toggleH2(view: View) = note("toggleH2")
    override fun toggleH3(view: View) = note("toggleH3")
    override fun toggleH4(view: View) = note("toggleH4")
    override fun toggleH5(view: View) = note("toggleH5")
    override fun toggleH6(view: View) = note("toggleH6")
    override fun addLink(view: View, start: Int, end: Int, text: String?, url: String?) =
      note("addLink", start, end, text, url)
    override fun toggleBlockQuote(view: View) = note("toggleBlockQuote")
    override fun toggleBold(view: View) = note("toggleBold")
    override fun toggleOrderedList(view: View) = note("toggleOrderedList")
    override fun setSelection(view: View, start: Int, end: Int) = note("setSelection", start, end)
    override fun blur(view: View) = note("blur")
    override fun toggleStrikeThrough(view: View) = note("toggleStrikeThrough")
    override fun focus(view: View) = note("focus")
    override fun toggleCodeBlock(view: View) = note("toggleCodeBlock")
    override fun toggleUnderline(view: View) = note("toggleUnderline")
    override fun startMention(view: View, indicator: String?) = note("startMention", indicator)
    override fun toggleItalic(view: View) = note("toggleItalic")
    override fun requestHTML(view: View, requestId: Int) = note("requestHTML", requestId)
    override fun setValue(view: View, value: String?) = note("setValue", value)
  }

  private val view = View(RuntimeEnvironment.getApplication())
  private val manager = EditorManager()
  /**
   * JUnit makes a new test class instance for each test, so every test gets a fresh view, manager
   * and delegate, and calls never carries over.
   */
  private val delegate = RichTextInputManagerDelegate(manager)

  /**
   * Builds command arguments in the order given. Strings and Ints keep their types and every other
   * value is cast to Double, so passing a Float or Long here throws ClassCastException.
   */
  private fun args(vararg values: Any) = Arguments.createArray().apply {
    for (value in values) {
      when (value) {
        is String -> pushString(value)
        is Int -> pushInt(value)
        else -> pushDouble(value as Double)
      }
    }
  }

  @Test
  fun commandsReachTheViewManagerWithTheirArgumentsReadByPosition() {
    // addLink reads start 2 and end 6 as Ints, then text and url as strings, from positions 0 to
    // 3.
    delegate.receiveCommand(view, "addLink", args(2, 6, "Docs", "https://docs.example"))
    // The width and height are pushed as doubles and reach the manager as Floats, printing as
    // 120.5 and 80.0.
    delegate.receiveCommand(view, "addImage", args("file:///cover.png", 120.5, 80.0))
    // The payload string is passed on untouched as the third argument.
    delegate.receiveCommand(view, "addMention", args("@", "ann", "{\"id\":\"7\"}"))
    // A start of 9 after an end of 3 is passed on unchanged, so the delegate does not reorder a
    // selection.
    delegate.receiveCommand(view, "setSelection", args(9, 3))
    delegate.receiveCommand(view, "startMention", args("#"))
    // requestHTML reads its request id as an Int from position 0.
    delegate.receiveCommand(view, "requestHTML", args(12))
    delegate.receiveCommand(view, "setValue", args("<html><b>hi</b></html>"))
    // A command with no arguments reads nothing from the empty array.
    delegate.receiveCommand(view, "toggleH3", args())
    // undo is not a command of the interface, so it must add no entry.
    delegate.receiveCommand(view, "undo", args())

    assertEquals(
      listOf(
        "addLink 2 6 Docs https://docs.example",
        "addImage file:///cover.png 120.5 80.0",
        "addMention @ ann {\"id\":\"7\"}",
        "setSelection 9 3",
        "startMention #",
        "requestHTML 12",
        "setValue <html><b>hi</b></html>",
        "toggleH3"
      ),
      manager.calls
    )
  }

  @Test
  fun propsAreConvertedForTheViewManagerAndOthersGoToTheBaseDelegate() {
    val indicators = args("@", "#")
    // The colour arrives as a double and is recorded as the Int -16776961, so colour props are
    // converted from numbers to Int.
    delegate.setProperty(view, "color", -16776961.0)
    // A null colour must stay null rather than turning into 0.
    delegate.setProperty(view, "selectionColor", null)
    // 17.5 arrives as a Double and is recorded as a Float with the same digits.
    delegate.setProperty(view, "fontSize", 17.5)
    // A null boolean prop must reach setEditable as false.
    delegate.setProperty(view, "editable", null)
    delegate.setProperty(view, "autoFocus", true)
    delegate.setProperty(view, "placeholder", "Write a note")
    // The same array object is recorded, so its toString matches the expected entry built from
    // indicators.
    delegate.setProperty(view, "mentionIndicators", indicators)
    // opacity is not an editor prop, so nothing is recorded for it.
    delegate.setProperty(view, "opacity", 0.5)

    assertEquals(
      listOf(
        "color -16776961",
        "selectionColor null",
        "fontSize 17.5",
        "editable false",
        "autoFocus true",
        "placeholder Write a note",
        "mentionIndicators $indicators"
      ),
      manager.calls
    )
  }
}
