/*
 * Registers WidgetUpdaterModule with React Native as the only native module of this package, built
 * on the given React context, with no view managers.
 */
package app.habit.calendar;

import com.facebook.react.bridge.ReactApplicationContext;
import com.solridex.habit.tracker.WidgetUpdaterModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WidgetUpdaterPackage implements com.facebook.react.ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        List modules = new ArrayList();
        // A new module instance is made for each call.
        modules.add(new WidgetUpdaterModule(reactContext));
        return modules;
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
