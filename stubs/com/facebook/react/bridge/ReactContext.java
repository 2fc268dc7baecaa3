/* Stand-in for React Native's ReactContext: the context of a running React instance. The host
 * attaches its native modules; JavaScript modules have no JavaScript behind them here, so a call
 * to one is written to the system log, which is what JavaScript would have received. */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private volatile Map<String, NativeModule> nativeModules;

    public ReactContext(Context base) {
        super(base);
    }

    /** Called by the host once every package's modules are created. */
    public void attachNativeModules(Map<String, NativeModule> modules) {
        nativeModules = modules;
    }

    public boolean hasActiveReactInstance() {
        return nativeModules != null;
    }

    public NativeModule getNativeModule(String moduleName) {
        Map<String, NativeModule> modules = nativeModules;
        return modules == null ? null : modules.get(moduleName);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        Object proxy = Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                new Class<?>[] {moduleInterface}, (self, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    Log.i("ReactNativeJS", moduleInterface.getSimpleName() + "." + method.getName()
                            + (args == null ? "[]" : Arrays.toString(args)));
                    return null;
                });
        return moduleInterface.cast(proxy);
    }
}
