/* Stand-in for React Native's DynamicFromObject: a Dynamic over a plain value. A number that is
 * not whole is refused as an int. */
package com.facebook.react.bridge;

public class DynamicFromObject implements Dynamic {
    private final Object value;

    public DynamicFromObject(Object value) {
        this.value = value;
    }

    @Override
    public ReadableType getType() {
        return ReadableType.of(value);
    }

    @Override
    public boolean isNull() {
        return value == null;
    }

    @Override
    public String asString() {
        return (String) value;
    }

    @Override
    public int asInt() {
        double number = ((Number) value).doubleValue();
        // React Native's DynamicFromObject truncates such a number instead of throwing.
        if (number != Math.rint(number) || number > Integer.MAX_VALUE || number < Integer.MIN_VALUE) {
            throw new ClassCastException(value + " is not an int");
        }
        return (int) number;
    }

    @Override
    public double asDouble() {
        return ((Number) value).doubleValue();
    }

    @Override
    public boolean asBoolean() {
        return (Boolean) value;
    }

    @Override
    public ReadableArray asArray() {
        return (ReadableArray) value;
    }

    @Override
    public ReadableMap asMap() {
        return (ReadableMap) value;
    }
}
