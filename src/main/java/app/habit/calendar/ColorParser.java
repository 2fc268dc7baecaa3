package app.habit.calendar;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the colour strings the app stores ("#RRGGBB", "#AARRGGBB" or "rgba(r, g, b, a)" with a
 * from 0 to 1) into a string Color.parseColor accepts. Anything else gives null.
 */
public abstract class ColorParser {
    private static final Pattern HEX = Pattern.compile("#(?:[0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
    private static final Pattern RGBA = Pattern.compile(
            "rgba\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d*\\.?\\d+)\\s*\\)");

    public static String normalizeColor(String color) {
        if (color == null) {
            return null;
        }
        String value = color.trim();
        if (HEX.matcher(value).matches()) {
            return value;
        }
        Matcher m = RGBA.matcher(value);
        if (!m.matches()) {
            return null;
        }
        int r = Integer.parseInt(m.group(1));
        int g = Integer.parseInt(m.group(2));
        int b = Integer.parseInt(m.group(3));
        float a = Float.parseFloat(m.group(4));
        if (r > 255 || g > 255 || b > 255 || a > 1f) {
            return null;
        }
        return String.format(Locale.US, "#%02X%02X%02X%02X", Math.round(a * 255), r, g, b);
    }

    public static String parseColor(String color) {
        return normalizeColor(color);
    }
}
