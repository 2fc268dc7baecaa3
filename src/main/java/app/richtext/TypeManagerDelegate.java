package app.richtext;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

public class TypeManager extends BaseViewManagerDelegate {

    public TypeManager(BaseViewManager delegate) {
        super(delegate);
    }

    @Override
    public void setProperty(View view, String propName, Object value) {
        switch (propName) {
            // With no null check, a cleared prop passes null to setType, and a non-String value
            // throws ClassCastException.
            case "type":
                ((TypeDelegate) mViewManager).setType(view, (String) value);
                break;
            default:
                super.setProperty(view, propName, value);
        }
    }

}
