package app.richtext;

import android.view.View;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

/**
 * Setter contract used by FilterPrimitiveManagerDelegate. result and in1 are plain strings, while
 * geometry and offsets stay Dynamic.
 */
public interface FilterPrimitiveManagerInterface extends ViewManagerWithGeneratedInterface {
    void setHeight(View value, Dynamic height);
    void setResult(View view, String result);
    void setX(View value, Dynamic x);
    void setY(View value, Dynamic y);
    void setDx(View value, Dynamic dx);
    void setDy(View value, Dynamic dy);
    void setIn1(View value, String in1);
    void setWidth(View value, Dynamic width);
}
