/* Stand-in for React Native's entry point, which loads its native libraries: none to load here. */
package com.facebook.react;

import android.content.Context;

public final class ReactNativeApplicationEntryPoint {
    private ReactNativeApplicationEntryPoint() {
    }

    public static void loadReactNative(Context context) {
    }
}
