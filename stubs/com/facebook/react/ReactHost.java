/* Stand-in for React Native's ReactHost: the host of one React instance and its native modules. */
package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

public interface ReactHost {
    /** Creates the React context and every package's native modules, once. */
    void start();

    /** The context of the started instance, or null before start. */
    ReactContext getCurrentReactContext();
}
