/* Stand-in for React Native's RCTLog: JavaScript's log, reached from native code. */
package com.facebook.react.util;

import com.facebook.react.bridge.JavaScriptModule;

public interface RCTLog extends JavaScriptModule {
    void logIfNoNativeHook(String level, String message);
}
