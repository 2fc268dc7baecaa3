/*
 * Declares the setters a view manager implements for merge-node props: geometry comes in as
 * Dynamic, and the result name as a plain String.
 */
package app.richtext;

import android.view.View;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface FeMergeManagerInterface extends ViewManagerWithGeneratedInterface {
    void setHeight(View value, Dynamic height);
    /**
     * Nodes arrive as one ReadableArray instead of a scalar.
     */
    void setNodes(View value, ReadableArray nodes);
    void setResult(View value, String result);
    void setWidth(View value, Dynamic width);
    void setX(View value, Dynamic x);
    void setY(View value, Dynamic y);
}
