/*
 * Translates commands and props that arrive by name into typed calls on the rich text view
 * manager. receiveCommand reads each command's arguments from a ReadableArray by position and
 * forwards them. setProperty converts each raw prop value to the parameter type of the matching
 * setter: null becomes false for booleans, 0f for font size, and null for strings, maps and
 * arrays. Both methods cast mViewManager on every call, so the manager's type is checked only when
 * a name is dispatched.
 */
package app.richtext;

import android.view.View;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

/**
 * Dispatches commands and prop updates by name to mViewManager, which must implement
 * RichTextInputManagerInterface, or each cast throws ClassCastException.
 */
public class RichTextInputManagerDelegate extends BaseViewManagerDelegate {

    /**
     * The manager passed here becomes the mViewManager that every branch below casts to
     * RichTextInputManagerInterface.
     */
    public RichTextInputManagerDelegate(BaseViewManager viewManager) {
        super(viewManager);
    }

    /**
     * Commands that take no arguments never read args, so for them it may be empty.
     */
    @Override
    public void receiveCommand(View view, String commandName, ReadableArray args) {
        // There is no default branch, so an unknown command name does nothing. Arguments are read
        // by position, and callers must send them in the order each case reads them.
        switch (commandName) {
            case "toggleInlineCode":
                ((RichTextInputManagerInterface) mViewManager).toggleInlineCode(view);
                break;
            case "toggleUnorderedList":
                ((RichTextInputManagerInterface) mViewManager).toggleUnorderedList(view);
                break;
            // Three strings: position 0 is the indicator, 1 the text and 2 the payload, matching
            // the interface's parameter order.
            case "addMention":
                ((RichTextInputManagerInterface) mViewManager).addMention(view, args.getString(0), args.getString(1), args.getString(2));
                break;
            // Position 0 is a string. Positions 1 and 2 are read as doubles and narrowed to float,
            // so they lose precision beyond float range.
            case "addImage":
                ((RichTextInputManagerInterface) mViewManager).addImage(view, args.getString(0), (float) args.getDouble(1), (float) args.getDouble(2));
                break;
            case "toggleH1":
                ((RichTextInputManagerInterface) mViewManager).toggleH1(view);
                break;
            case "toggleH2":
                ((RichTextInputManagerInterface) mViewManager).toggleH2(view);
                break;
            case "toggleH3":
                ((RichTextInputManagerInterface) mViewManager).toggleH3(view);
                break;
            case "toggleH4":
                ((RichTextInputManagerInterface) mViewManager).toggleH4(view);
                break;
            case "toggleH5":
                ((RichTextInputManagerInterface) mViewManager).toggleH5(view);
                break;
            case "toggleH6":
                ((RichTextInputManagerInterface) mViewManager).toggleH6(view);
                break;
            // Two ints followed by two strings; the sender must use this order.
            case "addLink":
                ((RichTextInputManagerInterface) mViewManager).addLink(view, args.getInt(0), args.getInt(1), args.getString(2), args.getString(3));
                break;
            case "toggleBlockQuote":
                ((RichTextInputManagerInterface) mViewManager).toggleBlockQuote(view);
                break;
            case "toggleBold":
                ((RichTextInputManagerInterface) mViewManager).toggleBold(view);
                break;
            case "toggleOrderedList":
                ((RichTextInputManagerInterface) mViewManager).toggleOrderedList(view);
                break;
            // Position 0 is the selection start and position 1 its end, both read as ints.
            case "setSelection":
                ((RichTextInputManagerInterface) mViewManager).setSelection(view, args.getInt(0), args.getInt(1));
                break;
            case "blur":
                ((RichTextInputManagerInterface) mViewManager).blur(view);
                break;
            case "toggleStrikeThrough":
                ((RichTextInputManagerInterface) mViewManager).toggleStrikeThrough(view);
                break;
            case "focus":
                ((RichTextInputManagerInterface) mViewManager).focus(view);
                break;
            case "toggleCodeBlock":
                ((RichTextInputManagerInterface) mViewManager).toggleCodeBlock(view);
                break;
            case "toggleUnderline":
                ((RichTextInputManagerInterface) mViewManager).toggleUnderline(view);
                break;
            // Only position 0 is read, as the mention indicator.
            case "startMention":
                ((RichTextInputManagerInterface) mViewManager).startMention(view, args.getString(0));
                break;
            case "toggleItalic":
                ((RichTextInputManagerInterface) mViewManager).toggleItalic(view);
                break;
            // Position 0 is an int request id, passed through unchanged.
            case "requestHTML":
                ((RichTextInputManagerInterface) mViewManager).requestHTML(view, args.getInt(0));
                break;
            // Position 0 is the new text, handed to setValue as it is.
            case "setValue":
                ((RichTextInputManagerInterface) mViewManager).setValue(view, args.getString(0));
                break;
        }

    }

    /**
     * Each branch adapts value to the setter's parameter type. A value of the wrong Java type
     * throws ClassCastException at the cast.
     */
    @Override
    public void setProperty(View view, String propName, Object value) {
        switch (propName) {
            // Map and array props are cast without conversion, and null passes through as null.
            case "htmlStyle":
                ((RichTextInputManagerInterface) mViewManager).setHtmlStyle(view, (ReadableMap) value);
                break;
            // For boolean props, null becomes false, so clearing the prop has the same effect as
            // setting it to false. A non-Boolean value throws when it is unboxed.
            case "androidExperimentalSynchronousEvents":
                ((RichTextInputManagerInterface) mViewManager).setAndroidExperimentalSynchronousEvents(view, value == null ? false : (boolean) value);
                break;
            // Colours go through ColorPropConverter.getColor with the view's context, and the
            // result is passed on as an Integer.
            case "placeholderTextColor":
                ((RichTextInputManagerInterface) mViewManager).setPlaceholderTextColor(view, ColorPropConverter.getColor(value, view.getContext()));
                break;
            case "linkRegex":
                ((RichTextInputManagerInterface) mViewManager).setLinkRegex(view, (ReadableMap) value);
                break;
            case "cursorColor":
                ((RichTextInputManagerInterface) mViewManager).setCursorColor(view, ColorPropConverter.getColor(value, view.getContext()));
                break;
            // For string props, null stays null and any other non-String type fails the cast.
            case "fontStyle":
                ((RichTextInputManagerInterface) mViewManager).setFontStyle(view, value == null ? null : (String) value);
                break;
            case "autoCapitalize":
                ((RichTextInputManagerInterface) mViewManager).setAutoCapitalize(view, value == null ? null : (String) value);
                break;
            case "fontFamily":
                ((RichTextInputManagerInterface) mViewManager).setFontFamily(view, value == null ? null : (String) value);
                break;
            case "scrollEnabled":
                ((RichTextInputManagerInterface) mViewManager).setScrollEnabled(view, value == null ? false : (boolean) value);
                break;
            // The elements are not checked here; the setter receives the whole array.
            case "mentionIndicators":
                ((RichTextInputManagerInterface) mViewManager).setMentionIndicators(view, (ReadableArray) value);
                break;
            case "isOnChangeTextSet":
                ((RichTextInputManagerInterface) mViewManager).setIsOnChangeTextSet(view, value == null ? false : (boolean) value);
                break;
            case "fontWeight":
                ((RichTextInputManagerInterface) mViewManager).setFontWeight(view, value == null ? null : (String) value);
                break;
            case "defaultValue":
                ((RichTextInputManagerInterface) mViewManager).setDefaultValue(view, value == null ? null : (String) value);
                break;
            case "color":
                ((RichTextInputManagerInterface) mViewManager).setColor(view, ColorPropConverter.getColor(value, view.getContext()));
                break;
            // The number must arrive as a Double. For example, 16.0 becomes 16f and null becomes
            // 0f, while an Integer would throw ClassCastException.
            case "fontSize":
                ((RichTextInputManagerInterface) mViewManager).setFontSize(view, value == null ? 0f : ((Double) value).floatValue());
                break;
            case "placeholder":
                ((RichTextInputManagerInterface) mViewManager).setPlaceholder(view, value == null ? null : (String) value);
                break;
            // A cleared editable prop calls setEditable with false.
            case "editable":
                ((RichTextInputManagerInterface) mViewManager).setEditable(view, value == null ? false : (boolean) value);
                break;
            case "autoFocus":
                ((RichTextInputManagerInterface) mViewManager).setAutoFocus(view, value == null ? false : (boolean) value);
                break;
            // Like isOnChangeTextSet, this flag is false whenever the prop is missing or cleared.
            case "isOnChangeHtmlSet":
                ((RichTextInputManagerInterface) mViewManager).setIsOnChangeHtmlSet(view, value == null ? false : (boolean) value);
                break;
            case "selectionColor":
                ((RichTextInputManagerInterface) mViewManager).setSelectionColor(view, ColorPropConverter.getColor(value, view.getContext()));
                break;
            // Names not handled here go to the base delegate for shared view props.
            default:
                super.setProperty(view, propName, value);
        }

    }

}
