package app.richtext;

import android.view.View;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

/**
 * Dispatches commands and prop updates by name to mViewManager, which must implement
 * RichTextDelegate, or each cast throws ClassCastException.
 */
public class RichTextInputManager extends BaseViewManagerDelegate {

    public RichTextInputManager(BaseViewManager delegate) {
        super(delegate);
    }

    @Override
    public void receiveCommand(View view, String commandName, ReadableArray args) {
        // There is no default branch, so an unknown command name does nothing. Arguments are read
        // by position, and callers must send them in the order each case reads them.
        switch (commandName) {
            case "toggleInlineCode":
                ((RichTextDelegate) mViewManager).toggleInlineCode(view);
                break;
            case "toggleUnorderedList":
                ((RichTextDelegate) mViewManager).toggleUnorderedList(view);
                break;
            case "addMention":
                ((RichTextDelegate) mViewManager).addMention(view, args.getString(0), args.getString(1), args.getString(2));
                break;
            // Position 0 is a string. Positions 1 and 2 are read as doubles and narrowed to float,
            // so they lose precision beyond float range.
            case "addImage":
                ((RichTextDelegate) mViewManager).addImage(view, args.getString(0), (float) args.getDouble(1), (float) args.getDouble(2));
                break;
            case "toggleH1":
                ((RichTextDelegate) mViewManager).toggleH1(view);
                break;
            case "toggleH2":
                ((RichTextDelegate) mViewManager).toggleH2(view);
                break;
            case "toggleH3":
                ((RichTextDelegate) mViewManager).toggleH3(view);
                break;
            case "toggleH4":
                ((RichTextDelegate) mViewManager).toggleH4(view);
                break;
            case "toggleH5":
                ((RichTextDelegate) mViewManager).toggleH5(view);
                break;
            case "toggleH6":
                ((RichTextDelegate) mViewManager).toggleH6(view);
                break;
            // Two ints followed by two strings; the sender must use this order.
            case "addLink":
                ((RichTextDelegate) mViewManager).addLink(view, args.getInt(0), args.getInt(1), args.getString(2), args.getString(3));
                break;
            case "toggleBlockQuote":
                ((RichTextDelegate) mViewManager).toggleBlockQuote(view);
                break;
            case "toggleBold":
                ((RichTextDelegate) mViewManager).toggleBold(view);
                break;
            case "toggleOrderedList":
                ((RichTextDelegate) mViewManager).toggleOrderedList(view);
                break;
            case "setSelection":
                ((RichTextDelegate) mViewManager).setSelection(view, args.getInt(0), args.getInt(1));
                break;
            case "blur":
                ((RichTextDelegate) mViewManager).blur(view);
                break;
            case "toggleStrikeThrough":
                ((RichTextDelegate) mViewManager).toggleStrikeThrough(view);
                break;
            case "focus":
                ((RichTextDelegate) mViewManager).focus(view);
                break;
            case "toggleCodeBlock":
                ((RichTextDelegate) mViewManager).toggleCodeBlock(view);
                break;
            case "toggleUnderline":
                ((RichTextDelegate) mViewManager).toggleUnderline(view);
                break;
            case "startMention":
                ((RichTextDelegate) mViewManager).startMention(view, args.getString(0));
                break;
            case "toggleItalic":
                ((RichTextDelegate) mViewManager).toggleItalic(view);
                break;
            case "requestHTML":
                ((RichTextDelegate) mViewManager).requestHTML(view, args.getInt(0));
                break;
            case "setValue":
                ((RichTextDelegate) mViewManager).setValue(view, args.getString(0));
                break;
        }

    }

    @Override
    public void setProperty(View view, String propName, Object value) {
        switch (propName) {
            // Map and array props are cast without conversion, and null passes through as null.
            case "htmlStyle":
                ((RichTextDelegate) mViewManager).setHtmlStyle(view, (ReadableMap) value);
                break;
            case "androidExperimentalSynchronousEvents":
                ((RichTextDelegate) mViewManager).setAndroidExperimentalSynchronousEvents(view, value == null ? false : (boolean) value);
                break;
            case "placeholderTextColor":
                ((RichTextDelegate) mViewManager).setPlaceholderTextColor(view, ColorPropConverter.getColor(value, view.getContext()));
                break;
            case "linkRegex":
                ((RichTextDelegate) mViewManager).setLinkRegex(view, (ReadableMap) value);
                break;
            case "cursorColor":
                ((RichTextDelegate) mViewManager).setCursorColor(view, ColorPropConverter.getColor(value, view.getContext()));
                break;
            case "fontStyle":
                ((RichTextDelegate) mViewManager).setFontStyle(view, value == null ? null : (String) value);
                break;
            case "autoCapitalize":
                ((RichTextDelegate) mViewManager).setAutoCapitalize(view, value == null ? null : (String) value);
                break;
            case "fontFamily":
                ((RichTextDelegate) mViewManager).setFontFamily(view, value == null ? null : (String) value);
                break;
            case "scrollEnabled":
                ((RichTextDelegate) mViewManager).setScrollEnabled(view, value == null ? false : (boolean) value);
                break;
            case "mentionIndicators":
                ((RichTextDelegate) mViewManager).setMentionIndicators(view, (ReadableArray) value);
                break;
            case "isOnChangeTextSet":
                ((RichTextDelegate) mViewManager).setIsOnChangeTextSet(view, value == null ? false : (boolean) value);
                break;
            case "fontWeight":
                ((RichTextDelegate) mViewManager).setFontWeight(view, value == null ? null : (String) value);
                break;
            case "defaultValue":
                ((RichTextDelegate) mViewManager).setDefaultValue(view, value == null ? null : (String) value);
                break;
            case "color":
                ((RichTextDelegate) mViewManager).setColor(view, ColorPropConverter.getColor(value, view.getContext()));
                break;
            case "fontSize":
                ((RichTextDelegate) mViewManager).setFontSize(view, value == null ? 0f : ((Double) value).floatValue());
                break;
            case "placeholder":
                ((RichTextDelegate) mViewManager).setPlaceholder(view, value == null ? null : (String) value);
                break;
            case "editable":
                ((RichTextDelegate) mViewManager).setEditable(view, value == null ? false : (boolean) value);
                break;
            case "autoFocus":
                ((RichTextDelegate) mViewManager).setAutoFocus(view, value == null ? false : (boolean) value);
                break;
            case "isOnChangeHtmlSet":
                ((RichTextDelegate) mViewManager).setIsOnChangeHtmlSet(view, value == null ? false : (boolean) value);
                break;
            case "selectionColor":
                ((RichTextDelegate) mViewManager).setSelectionColor(view, ColorPropConverter.getColor(value, view.getContext()));
                break;
            // Names not handled here go to the base delegate for shared view props.
            default:
                super.setProperty(view, propName, value);
        }

    }

}
