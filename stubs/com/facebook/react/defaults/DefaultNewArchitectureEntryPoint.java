/* Stand-in for React Native's DefaultNewArchitectureEntryPoint: the new-architecture switches. */
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
    public static boolean fabricEnabled = true;

    private DefaultNewArchitectureEntryPoint() {
    }
}
