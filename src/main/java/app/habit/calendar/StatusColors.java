/*
 * Holds the app's colour palette as ints, each parsed once from a hex string when the class
 * initialises, plus lookups that pick a colour by theme and status name. statusColor and
 * statusTextColor share the status names used for day cells (completed, failed, pending, empty,
 * disabled, current and their blur variants) and accept aliases such as success, skipped and
 * today. Each lookup returns the dark-theme value when its flag is true and the light-theme value
 * otherwise; unknown names fall back to a neutral gray or to the label colour. Color.parseColor
 * throws on a malformed string, which would make the class fail to initialise.
 */
package app.habit.calendar;

import android.graphics.Color;

/**
 * Only static members, so it is used without instances.
 */
public abstract class StatusColors {
    public static final int  surfaceLight         = Color.parseColor("#FFFFFF");
    public static final int  backgroundLight      = Color.parseColor("#F2F2F7");
    public static final int  backgroundGroupedLight = Color.parseColor("#F2F2F7");
    public static final int  surfaceGroupedLight  = Color.parseColor("#FFFFFF");
    public static final int  textPrimaryLight     = Color.parseColor("#000000");
    /**
     * textPrimaryDark, surfaceGroupedDark and cardDark parse the same string.
     */
    public static final int  textPrimaryDark      = Color.parseColor("#1C1C1E");
    public static final int  backgroundGroupedDark = Color.parseColor("#000000");
    public static final int  surfaceGroupedDark   = Color.parseColor("#1C1C1E");
    public static final int  labelLight           = Color.parseColor("#000000");   // black
    public static final int  secondaryLabelLight  = Color.parseColor("#993C3C43"); // 60% opaque
    public static final int  separatorLight       = Color.parseColor("#4D3C3C43"); // 30% opaque
    public static final int  labelDark            = Color.parseColor("#FFFFFF"); // white on dark
    public static final int  secondaryLabelDark   = Color.parseColor("#99EBEBF5"); // 60% white on dark
    public static final int  fillDarkTranslucent  = Color.parseColor("#4DEBEBF5");   // 30% white
    public static final int  fillLight            = Color.parseColor("#1F3C3C43");   // 12% opaque

    public static final int  overlayMuted         = Color.parseColor("#5C545458");

    // ── COLORI CONCLUSIVI ────────────────────────────────────────────────

    public static final int greenSoftLight   = Color.parseColor("#A0E8B0");
    /**
     * Each hue has soft, dark, deep and bright variants; statusColor uses only the bright one for
     * dark mode and the dark one for light mode.
     */
    public static final int greenDark        = Color.parseColor("#1C9F35");
    public static final int greenDeepDark    = Color.parseColor("#1F4D2E");
    public static final int greenBright      = Color.parseColor("#30D158");

    public static final int redSoftLight     = Color.parseColor("#FFB8B6");
    public static final int redDark          = Color.parseColor("#D71D12");
    public static final int redDeepDark      = Color.parseColor("#4A2523");
    public static final int redBright        = Color.parseColor("#FF453A");

    public static final int amberSoftLight   = Color.parseColor("#FFCC80");
    public static final int amberDark        = Color.parseColor("#D76D00");
    public static final int amberDeep        = Color.parseColor("#4A3820");
    public static final int amberBright      = Color.parseColor("#FF9F0A");

    /**
     * The gray set feeds the empty states: grayMid in dark mode and grayDark in light mode.
     */
    public static final int grayLight        = Color.parseColor("#D8D8DD");
    public static final int grayDark         = Color.parseColor("#6C6C70");
    public static final int grayDeep         = Color.parseColor("#3A3A3C");
    public static final int grayMid          = Color.parseColor("#8E8E93");

    /**
     * grayLightAlt and grayDeepAlt parse the same strings as grayLight and grayDeep; blackAlt and
     * whiteAlt are what statusColor returns for today and current.
     */
    public static final int grayLightAlt   = Color.parseColor("#D8D8DD");
    public static final int blackAlt       = Color.parseColor("#000000");
    public static final int grayDeepAlt    = Color.parseColor("#3A3A3C");
    public static final int whiteAlt       = Color.parseColor("#FFFFFF");

    /**
     * Eight-digit strings put alpha first (#AARRGGBB), so these constants are translucent
     * overlays.
     */
    public static final int redTintLow     = Color.parseColor("#1AFF3B30");
    public static final int redTintMid     = Color.parseColor("#26FF453A");
    public static final int orangeTintLow  = Color.parseColor("#1AFF9500");
    public static final int orangeTintMid  = Color.parseColor("#26FF9F0A");
    public static final int fillQuaternary        = Color.parseColor("#14767680");   // 8%  #767680
    public static final int fillTertiaryMid       = Color.parseColor("#26767680");   // 15% #767680
    public static final int fillTertiary          = Color.parseColor("#1F767680");   // 12% #767680
    public static final int separatorStrong       = Color.parseColor("#403C3C43");   // 25% separator
    public static final int fillSecondary         = Color.parseColor("#2E767680");   // 18% #767680
    public static final int fillDarkLight         = Color.parseColor("#40EBEBF5");   // 25% dark fill
    /**
     * separatorDisabled and fillDisabled are the disabled colours statusColor returns for light
     * and dark mode.
     */
    public static final int separatorDisabled     = Color.parseColor("#263C3C43");   // 15% separator disabled
    public static final int fillDisabled          = Color.parseColor("#1FEBEBF5");   // 12% dark fill disabled

    // Settings screens: root and card backgrounds, and the radio tint of the balance settings
    // screen.
    public static final int backgroundDark            = Color.parseColor("#000000");
    public static final int cardDark                  = Color.parseColor("#1C1C1E");
    public static final int cardLight                 = Color.parseColor("#FFFFFF");
    /**
     * Parses the same string as pinkAccent below.
     */
    public static final int STRAWBERRY_RED            = Color.parseColor("#FF2D55");

    // ── ACCENTI ───────────────────────────────────────────────────────────

    public static final int blueAccent   = Color.parseColor("#007AFF");
    public static final int greenAccent  = Color.parseColor("#34C759");
    public static final int redAccent    = Color.parseColor("#FF3B30");
    public static final int orangeAccent = Color.parseColor("#FF9500");
    public static final int yellowAccent = Color.parseColor("#FFCC00");
    public static final int skyAccent    = Color.parseColor("#5AC8FA");
    public static final int purpleAccent = Color.parseColor("#AF52DE");
    public static final int pinkAccent   = Color.parseColor("#FF2D55");

    /**
     * Dark mode gives white and light mode gives black.
     */
    public static int labelColor(boolean isDark) {
        return isDark ? labelDark : labelLight;
    }

    /**
     * Same theme switch as labelColor, for the translucent secondary label.
     */
    public static int secondaryLabelColor(boolean isDark) {
        return isDark ? secondaryLabelDark : secondaryLabelLight;
    }
    // ── STATUS COLORS ─────────────────────────────────────────────────────

    public static int statusColor(String style, boolean darkMode) {
        // A switch on a String throws NullPointerException when style is null, so callers must
        // pass a name. success, skipped and today are aliases of completed, pending and current.
        // failed_blur, pending_blur and empty_blur keep their full-state colours, while
        // current_blur and today_blur get translucent fills.
        switch (style) {
            case "completed":
            case "success":
                return darkMode ? greenBright   : greenDark;
            case "failed":
            case "failed_blur":
                return darkMode ? redBright     : redDark;
            case "pending":
            case "skipped":
            case "pending_blur":
            case "skipped_blur":
                return darkMode ? amberBright   : amberDark;
            case "empty":
            case "empty_blur":
                return darkMode ? grayMid       : grayDark;
            case "disabled":
                return darkMode ? fillDisabled : separatorDisabled;
            case "today":
            case "current":
                return darkMode ? whiteAlt      : blackAlt;
            case "current_blur":
            case "today_blur":
                return darkMode ? fillDarkLight : separatorStrong;
            default:
                return darkMode ? grayMid       : grayDark;
        }
    }

    // ── TESTO per ogni stato ──────────────────────────────────────────────

    public static int statusTextColor(String style, boolean darkMode) {
        // Full states use the plain label colours. The failed, pending and skipped blur variants
        // share one translucent pair with current_blur and today_blur, empty_blur reuses the gray
        // pair, and disabled has its own faint pair. The inline colours are parsed on each call
        // rather than held as constants, and a null style throws as in statusColor.
        switch (style) {
            case "completed":
            case "success":
                return darkMode ? labelDark : labelLight;
            case "failed":
                return darkMode ? labelDark : labelLight;
            case "pending":
            case "skipped":
                return darkMode ? labelDark : labelLight;
            case "empty":
                return darkMode ? labelDark : labelLight;
            case "failed_blur":
            case "pending_blur":
            case "skipped_blur":
                return darkMode ? Color.parseColor("#80FFFFFF") : Color.parseColor("#80000000");
            case "empty_blur":
                return darkMode ? grayMid : grayDark;
            case "disabled":
                return darkMode ? Color.parseColor("#40EBEBF5") : Color.parseColor("#403C3C43");
            case "today":
            case "current":
                return darkMode ? labelDark : labelLight;
            case "current_blur":
            case "today_blur":
                return darkMode ? Color.parseColor("#80FFFFFF") : Color.parseColor("#80000000");
            default:
                return darkMode ? labelDark : labelLight;
        }
    }
}
