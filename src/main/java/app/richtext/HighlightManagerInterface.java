/*
 * Declares three view commands: highlighting elements or trace updates given as ReadableArrays,
 * and clearing element highlights, each acting on one view.
 */
package app.richtext;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface HighlightManagerInterface extends ViewManagerWithGeneratedInterface {
    void clearElementsHighlights(View view);
    void highlightElements(View view, ReadableArray elements);
    void highlightTraceUpdates(View view, ReadableArray fibers);
}
