/*
 * Routes each incoming prop by name: "type" goes to the manager's setType, and every other name
 * falls back to the base delegate.
 */
package app.richtext;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

public class TypeManagerDelegate extends BaseViewManagerDelegate {

    public TypeManagerDelegate(BaseViewManager viewManager) {
        super(viewManager);
    }

    @Override
    public void setProperty(View view, String propName, Object value) {
        switch (propName) {
            // The manager must implement TypeManagerInterface, and a non-String value makes the
            // cast throw ClassCastException.
            case "type":
                ((TypeManagerInterface) mViewManager).setType(view, (String) value);
                break;
            default:
                super.setProperty(view, propName, value);
        }
    }

}
