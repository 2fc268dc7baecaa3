/* Part of the React Native stand-in: the array behind Arguments.createArray(). */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

final class JavaOnlyArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        } else if (value instanceof JavaOnlyArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : ((JavaOnlyArray) value).values) {
                list.add(toJava(item));
            }
            return list;
        }
        return value;
    }

    static Object copyOf(Object value) {
        if (value instanceof WritableMap) {
            return ((WritableMap) value).copy();
        } else if (value instanceof JavaOnlyArray) {
            JavaOnlyArray copy = new JavaOnlyArray();
            for (Object item : ((JavaOnlyArray) value).values) {
                copy.values.add(copyOf(item));
            }
            return copy;
        }
        return value;
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) values.get(index);
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    @Override
    public int getInt(int index) {
        return ((Number) values.get(index)).intValue();
    }

    @Override
    public double getDouble(int index) {
        return ((Number) values.get(index)).doubleValue();
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) values.get(index);
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) values.get(index);
    }

    @Override
    public ReadableType getType(int index) {
        return ReadableType.of(values.get(index));
    }

    @Override
    public void pushMap(ReadableMap value) {
        values.add(value);
    }

    @Override
    public void pushArray(ReadableArray value) {
        values.add(value);
    }

    @Override
    public void pushString(String value) {
        values.add(value);
    }

    @Override
    public void pushInt(int value) {
        // React Native's JavaOnlyArray stores a pushed int as a Double; this stub keeps the
        // Integer.
        values.add(value);
    }

    @Override
    public void pushDouble(double value) {
        values.add(value);
    }

    @Override
    public void pushBoolean(boolean value) {
        values.add(value);
    }

    @Override
    public void pushNull() {
        values.add(null);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JavaOnlyArray && values.equals(((JavaOnlyArray) other).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
