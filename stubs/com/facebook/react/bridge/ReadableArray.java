/* Stand-in for React Native's ReadableArray: an array passed from JavaScript. */
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    ReadableMap getMap(int index);

    String getString(int index);

    int getInt(int index);

    double getDouble(int index);

    boolean getBoolean(int index);

    ReadableArray getArray(int index);

    ReadableType getType(int index);
}
