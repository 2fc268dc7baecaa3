package app.richtext;

import android.view.View;

import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

/**
 * Routes prop updates by name to mViewManager, which must implement FilterPrimitiveDelegate, or
 * every cast throws ClassCastException.
 */
public class FilterPrimitiveManager extends BaseViewManagerDelegate {

    public FilterPrimitiveManager(BaseViewManager delegate) {
        super(delegate);
    }

    @Override
    public void setProperty(View view, String propName, Object value) {
        switch (propName) {
            case "height":
                ((FilterPrimitiveDelegate) mViewManager).setHeight(view, new DynamicFromObject(value));
                break;
            case "result":
                ((FilterPrimitiveDelegate) mViewManager).setResult(view, value == null ? null : (String) value);
                break;
            case "x":
                ((FilterPrimitiveDelegate) mViewManager).setX(view, new DynamicFromObject(value));
                break;
            case "y":
                ((FilterPrimitiveDelegate) mViewManager).setY(view, new DynamicFromObject(value));
                break;
            case "dx":
                ((FilterPrimitiveDelegate) mViewManager).setDx(view, new DynamicFromObject(value));
                break;
            case "dy":
                ((FilterPrimitiveDelegate) mViewManager).setDy(view, new DynamicFromObject(value));
                break;
            case "in1":
                ((FilterPrimitiveDelegate) mViewManager).setIn1(view, value == null ? null : (String) value);
                break;
            case "width":
                ((FilterPrimitiveDelegate) mViewManager).setWidth(view, new DynamicFromObject(value));
                break;
            // Other names go to the base delegate.
            default:
                super.setProperty(view, propName, value);
        }
    }

}
