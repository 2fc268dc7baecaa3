/* Stand-in for React Native's DefaultReactHost: builds the host that creates each package's
 * native modules once, refuses two modules of one name, and finds a module by its name as
 * JavaScript's NativeModules does. */
package com.facebook.react.defaults;

import android.content.Context;
import android.util.Log;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DefaultReactHost {
    private DefaultReactHost() {
    }

    public static ReactHost getDefaultReactHost(Context context, List<ReactPackage> packageList) {
        return new Host(context, new ArrayList<>(packageList));
    }

    private static final class Host implements ReactHost {
        private final Context context;
        private final List<ReactPackage> packages;
        private ReactApplicationContext reactContext;

        Host(Context context, List<ReactPackage> packages) {
            this.context = context;
            this.packages = packages;
        }

        /**
         * React Native starts its host asynchronously and loads the JavaScript bundle; this stub
         * loads no JavaScript and builds the context and every module at once under the host's
         * lock, so a second call returns early.
         */
        @Override
        public synchronized void start() {
            if (reactContext != null) {
                return;
            }
            ReactApplicationContext newContext = new ReactApplicationContext(context);
            Map<String, NativeModule> modules = new LinkedHashMap<>();
            for (ReactPackage reactPackage : packages) {
                for (NativeModule module : reactPackage.createNativeModules(newContext)) {
                    NativeModule previous = modules.putIfAbsent(module.getName(), module);
                    if (previous != null) {
                        throw new IllegalStateException("Native module " + module.getName()
                                + " is registered by both " + previous.getClass().getName()
                                + " and " + module.getClass().getName());
                    }
                }
            }
            for (String name : modules.keySet()) {
                Log.i("ReactHost", "Registered native module " + name);
            }
            newContext.attachNativeModules(modules);
            reactContext = newContext;
        }

        @Override
        public synchronized ReactContext getCurrentReactContext() {
            return reactContext;
        }
    }
}
