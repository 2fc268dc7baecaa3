/* Stand-in for React Native's JavaScriptModule: marks an interface implemented in JavaScript. */
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
