/*
 * Declares the single setter TypeManagerDelegate calls for the "type" prop; the value may arrive
 * as null.
 */
package app.richtext;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

/**
 * Setter contract used by TypeManagerDelegate.
 */
public interface TypeManagerInterface extends ViewManagerWithGeneratedInterface {
    void setType(View view, String value);
}
