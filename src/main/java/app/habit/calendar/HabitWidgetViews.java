/*
 * Builds the RemoteViews for one habit row of the widget: a capitalised title, a divider hidden
 * for the last row, a colour bar taken from the habit's category, and seven day cells ending with
 * the current day. Each cell's look follows from HabitStyles' verdict on whether the day applies
 * and what style it has, turned into a drawable by getDayBackground and a text colour by
 * StatusColors. Each cell also carries its own broadcast PendingIntent naming the habit and the
 * day. parseLocale is a separate helper that turns a language tag into a Locale.
 */
package app.habit.calendar;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.solridex.habit.tracker.HabitList;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the habit widget views.
 */
public abstract class HabitWidgetViews {

     /**
     * Convert a locale string to a Java Locale.
     * Supports "en", "fr", "en-US", "pt_BR", etc.
     */
    public static Locale parseLocale(String localeString) {
        // Null or blank input falls back to the device default.
        if (localeString == null || localeString.trim().isEmpty()) {
            return Locale.getDefault();
        }

        // Hyphens and underscores both separate parts, so en-US and en_US give the same Locale.
        String[] parts = localeString.split("[-_]");

        if (parts.length == 1) {
            return new Locale(parts[0]); // language only
        } else if (parts.length == 2) {
            return new Locale(parts[0], parts[1]); // language + country
        } else if (parts.length == 3) {
            return new Locale(parts[0], parts[1], parts[2]); // language + country + variant
        } else {
            // Four or more parts are not mapped and fall back to the default.
            return Locale.getDefault(); // fallback
        }
    }

    /**
     * theme must be non-null because equals is called on it, and only the exact value dark selects
     * dark colours. today is passed through to HabitStyles, while the seven cells themselves are
     * dated from the device clock.
     */
    public static RemoteViews buildWidget(Context context, JSONObject habit, String theme, String today, int firstWeekDay, JSONArray categories, boolean isLast) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), ResourceIds.LAYOUT_HABIT_WIDGET);
        boolean dark = theme.equals("dark");
        String name = habit.optString("name", "Unnamed");
        String id = habit.optString("id", "");
        String catId = habit.optString("categoryId", "");
        String catColor = "#007AFF"; // default blue

        // Set title and color
        rv.setTextViewText(ViewIds.VIEW_ID_TITLE, name.isEmpty() ? "" : name.substring(0,1).toUpperCase() + name.substring(1));
        rv.setTextColor(ViewIds.VIEW_ID_TITLE, StatusColors.labelColor(dark));

         // Every row except the last shows its divider, coloured to suit the theme.
         if (isLast) {
            rv.setViewVisibility(ViewIds.VIEW_ID_DIVIDER, View.GONE);
        } else {
            rv.setViewVisibility(ViewIds.VIEW_ID_DIVIDER, View.VISIBLE);
            // Set divider color depending on theme
            int dividerColor = dark ? Color.parseColor("#1FFFFFFF") : Color.parseColor("#1F000000");
            rv.setInt(ViewIds.VIEW_ID_DIVIDER, "setBackgroundColor", dividerColor);
        }

        // Remove all week cells
        rv.removeAllViews(ViewIds.VIEW_ID_WEEK_CONTAINER);

        // Find category color
        try {
            // Takes the first category whose id matches; a missing color or a null parse result
            // keeps the default, and a malformed categories array is logged and keeps it too.
            for (int i = 0; i < categories.length(); i++) {
                org.json.JSONObject cat = categories.getJSONObject(i);
                if (catId.equals(cat.optString("id"))) {
                    String colorStr = cat.optString("color", null);
                    if (colorStr != null) {
                        String hex = ColorParser.parseColor(colorStr);
                        if (hex != null) {
                            catColor = hex;
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        rv.setInt(ViewIds.VIEW_ID_CATEGORY_COLOR, "setBackgroundColor", Color.parseColor(catColor));

        // Build week bar (7 days ending today)
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.ENGLISH);
        SimpleDateFormat stateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();

         // Offsets -6 to 0 add the cells oldest first, so the current day is the last cell added
         // to the container.
         for (int offset = -6; offset <= 0; offset++) {
            Calendar day = (Calendar) cal.clone();
            day.add(Calendar.DAY_OF_MONTH, offset);
            String dayNum = dayFormat.format(day.getTime());
            String dateKey = stateFormat.format(day.getTime());

            // Days the habit does not apply to are shown as disabled and get no style lookup.
            boolean usable = HabitStyles.verifyHabitCopy(habit, today, dateKey, true);
            String status = usable ? HabitStyles.getFilteredStyle(habit, dateKey, today, firstWeekDay) : null;
            // Use null-safe fallback for day background and text color
            int bgRes = getDayBackground(status, dark, usable);
            // StatusColors receives an empty string, not null, for an applicable day with no
            // style.
            String safeStatus = usable ? (status != null ? status : "") : "disabled";
            int textColorDay = StatusColors.statusTextColor(safeStatus, dark);
            // Day cell
            RemoteViews weekItem = new RemoteViews(context.getPackageName(), ResourceIds.LAYOUT_WEEK_ITEM);
            weekItem.setTextViewText(ViewIds.VIEW_ID_DAY, dayNum);
            // Background by state and theme
            weekItem.setInt(ViewIds.VIEW_ID_DAY, "setBackgroundResource", bgRes);
            weekItem.setTextColor(ViewIds.VIEW_ID_DAY, textColorDay);
            Intent intent = new Intent(context, HabitList.class);
            intent.setAction("com.solridex.habit.tracker.CLICK_DAY");
            intent.putExtra("habit_id", id);
            intent.putExtra("habit_name", name); // Pass habit name
            intent.putExtra("day", dateKey);
            // Every cell gets a PendingIntent, so this flag is how the receiver tells disabled
            // cells apart.
            intent.putExtra("clickable", usable); // Pass clickable state
            // Android 12 (API level 31) and later require an explicit mutability flag
            int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            // Intents that differ only in extras match each other, so a separate request code for
            // each habit and day keeps FLAG_UPDATE_CURRENT from replacing another cell's extras.
            PendingIntent pi = PendingIntent.getBroadcast(context, (id + dateKey).hashCode(), intent, flags);
            weekItem.setOnClickPendingIntent(ViewIds.VIEW_ID_DAY, pi);
             rv.addView(ViewIds.VIEW_ID_WEEK_CONTAINER, weekItem);
        }

        return rv;
    }

    // --- Helper functions ---

    // Helper: returns correct day background resource for state, theme
    private static int getDayBackground(String style, boolean dark, boolean usable) {
        // Disabled takes precedence over any style; an empty or unrecognised style gets the
        // default background.
        if (!usable) return dark ? DrawableIds.DAY_DISABLED_DARK : DrawableIds.DAY_DISABLED_LIGHT;
        if (style == null || style.isEmpty()) return dark ? DrawableIds.DAY_DEFAULT_DARK : DrawableIds.DAY_DEFAULT_LIGHT;
        switch (style) {
            case "completed": return dark ? DrawableIds.DAY_COMPLETED_DARK : DrawableIds.DAY_COMPLETED_LIGHT;
            case "failed": return dark ? DrawableIds.DAY_FAILED_DARK : DrawableIds.DAY_FAILED_LIGHT;
            case "failed_blur": return dark ? DrawableIds.DAY_FAILED_BLUR_DARK : DrawableIds.DAY_FAILED_BLUR_LIGHT;
            case "pending": return dark ? DrawableIds.DAY_PENDING_DARK : DrawableIds.DAY_PENDING_LIGHT;
            case "pending_blur": return dark ? DrawableIds.DAY_PENDING_BLUR_DARK : DrawableIds.DAY_PENDING_BLUR_LIGHT;
            case "current": return dark ? DrawableIds.DAY_CURRENT_DARK : DrawableIds.DAY_CURRENT_LIGHT;
            case "current_blur": return dark ? DrawableIds.DAY_CURRENT_BLUR_DARK : DrawableIds.DAY_CURRENT_BLUR_LIGHT;
            case "disabled": return dark ? DrawableIds.DAY_DISABLED_DARK : DrawableIds.DAY_DISABLED_LIGHT;
            default: return dark ? DrawableIds.DAY_DEFAULT_DARK : DrawableIds.DAY_DEFAULT_LIGHT;
        }
    }

}
