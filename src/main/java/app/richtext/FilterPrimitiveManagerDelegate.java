/*
 * Forwards each named filter-primitive prop to the matching setter on the view manager, converting
 * the raw value first. Geometry and offset props (x, y, width, height, dx, dy) are wrapped in
 * DynamicFromObject, so the setter reads the value's type at run time. result and in1 are cast to
 * String.
 */
package app.richtext;

import android.view.View;

import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

/**
 * Routes prop updates by name to mViewManager, which must implement
 * FilterPrimitiveManagerInterface, or every cast throws ClassCastException.
 */
public class FilterPrimitiveManagerDelegate extends BaseViewManagerDelegate {

    public FilterPrimitiveManagerDelegate(BaseViewManager viewManager) {
        super(viewManager);
    }

    @Override
    public void setProperty(View view, String propName, Object value) {
        switch (propName) {
            // The value is wrapped unchanged. Even null becomes a Dynamic, so the setter is still
            // called and must check the type itself.
            case "height":
                ((FilterPrimitiveManagerInterface) mViewManager).setHeight(view, new DynamicFromObject(value));
                break;
            // null stays null, and any non-String value throws ClassCastException at the cast.
            case "result":
                ((FilterPrimitiveManagerInterface) mViewManager).setResult(view, value == null ? null : (String) value);
                break;
            case "x":
                ((FilterPrimitiveManagerInterface) mViewManager).setX(view, new DynamicFromObject(value));
                break;
            case "y":
                ((FilterPrimitiveManagerInterface) mViewManager).setY(view, new DynamicFromObject(value));
                break;
            // dx and dy reach the manager as Dynamic, like the geometry props.
            case "dx":
                ((FilterPrimitiveManagerInterface) mViewManager).setDx(view, new DynamicFromObject(value));
                break;
            case "dy":
                ((FilterPrimitiveManagerInterface) mViewManager).setDy(view, new DynamicFromObject(value));
                break;
            case "in1":
                ((FilterPrimitiveManagerInterface) mViewManager).setIn1(view, value == null ? null : (String) value);
                break;
            case "width":
                ((FilterPrimitiveManagerInterface) mViewManager).setWidth(view, new DynamicFromObject(value));
                break;
            // Other names go to the base delegate.
            default:
                super.setProperty(view, propName, value);
        }
    }

}
