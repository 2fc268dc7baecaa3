/*
 * Lists the typed props and commands that RichTextInputManagerDelegate forwards to a view manager.
 * Setters receive values the delegate has already converted. Command methods receive their
 * arguments in the order the delegate reads them from the command array.
 */
package app.richtext;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

/**
 * Setter and command contract used by RichTextInputManagerDelegate. Colours are Integer, so a
 * cleared colour prop arrives as null.
 */
public interface RichTextInputManagerInterface extends ViewManagerWithGeneratedInterface {
    void setHtmlStyle(View view, ReadableMap value);
    /**
     * Receives false, not a skipped call, when the prop is cleared; the other boolean setters do
     * the same.
     */
    void setAndroidExperimentalSynchronousEvents(View view, boolean value);
    void setPlaceholderTextColor(View view, Integer value);
    void setLinkRegex(View view, ReadableMap value);
    void setCursorColor(View view, Integer value);
    void setFontStyle(View view, String value);
    void setAutoCapitalize(View view, String value);
    void setFontFamily(View view, String value);
    void setScrollEnabled(View view, boolean value);
    void setMentionIndicators(View view, ReadableArray value);
    void setIsOnChangeTextSet(View view, boolean value);
    void setFontWeight(View view, String value);
    void setDefaultValue(View view, String value);
    void setColor(View view, Integer value);
    /**
     * Receives 0f when the font size prop is cleared.
     */
    void setFontSize(View view, float value);
    void setPlaceholder(View view, String value);
    void setEditable(View view, boolean value);
    void setAutoFocus(View view, boolean value);
    void setIsOnChangeHtmlSet(View view, boolean value);
    void setSelectionColor(View view, Integer value);
    void toggleInlineCode(View view);
    void toggleUnorderedList(View view);
    /**
     * indicator, text and payload come from argument positions 0, 1 and 2.
     */
    void addMention(View view, String indicator, String text, String payload);
    void addImage(View view, String uri, float width, float height);
    void toggleH1(View view);
    void toggleH2(View view);
    void toggleH3(View view);
    void toggleH4(View view);
    void toggleH5(View view);
    void toggleH6(View view);
    /**
     * start and end are read as ints from positions 0 and 1, and text and url from positions 2 and
     * 3.
     */
    void addLink(View view, int start, int end, String text, String url);
    void toggleBlockQuote(View view);
    void toggleBold(View view);
    void toggleOrderedList(View view);
    void setSelection(View view, int start, int end);
    void blur(View view);
    void toggleStrikeThrough(View view);
    void focus(View view);
    void toggleCodeBlock(View view);
    void toggleUnderline(View view);
    void startMention(View view, String indicator);
    void toggleItalic(View view);
    /**
     * requestId is the int at position 0 of the command's arguments.
     */
    void requestHTML(View view, int requestId);
    void setValue(View view, String value);
}
