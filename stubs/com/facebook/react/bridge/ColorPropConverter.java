/* Stand-in for React Native's ColorPropConverter: a colour prop as JavaScript sends it, a number
 * (React Native also resolves maps naming platform colours, which this stand-in refuses). */
package com.facebook.react.bridge;

import android.content.Context;

public final class ColorPropConverter {
    private ColorPropConverter() {
    }

    public static Integer getColor(Object value, Context context) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        throw new IllegalArgumentException("ColorValue: the value must be a number");
    }
}
