/*
 * Supplies seven day cells for a widget that shows one chosen habit across the current week.
 * loadData runs on onCreate and on every onDataSetChanged. It reads HABITS and the widget's
 * WIDGET_HABIT_ID_<id> from shared preferences and finds the non-archived habit with that id. It
 * then fills dates and dayNames starting from the configured first weekday. getViewAt styles each
 * cell with HabitStyles, comparing the cell's date with today, and adds a click fill-in intent
 * only when a habit was found. Date strings in dates and today share dateFormat's pattern and are
 * parsed back for comparisons.
 */
package app.habit.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeekWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Set once in the static block and used for every day-name label.
     */
    private static final int gray;
    private final Context context;
    private final int appWidgetId;
    private final List<String> dates = new ArrayList<>();
    private final List<String> dayNames = new ArrayList<>();
    private JSONObject habit;
    private String habitId = "";
    private String habitName = "";
    private String today;
    private int dayOfWeek = 0;
    private boolean isDarkMode;
    /**
     * dateFormat builds the day keys and parses them back; dayFormat gives the day of month
     * without a leading zero, so the seventh shows "7".
     */
    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat dayFormat;



    public WeekWidgetFactory(Context context, Intent intent) {
        this.dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        this.dayFormat = new SimpleDateFormat("d", Locale.ENGLISH);
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override public void onCreate() { loadData(); }
    @Override public void onDataSetChanged() { loadData(); }
    @Override public void onDestroy() {}
    @Override public int getCount() { return dates.size(); }
    @Override public int getViewTypeCount() { return 1; }
    @Override public boolean hasStableIds() { return true; }
    /**
     * The position doubles as the item id, since the seven cells always keep their order.
     */
    @Override public long getItemId(int position) { return position; }

    /**
     * When the chosen id is null or not found, habit is null and days render in the disabled
     * style.
     */
    private void loadData() {
        // habitId defaults to null when this widget has no saved choice, which leaves habit null.
        try {
            final SharedPreferences prefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
            final String habitsJson = prefs.getString("HABITS", "[]");
            isDarkMode = prefs.getString("mode", "dark").equals("dark");
            habitId = prefs.getString("WIDGET_HABIT_ID_" + appWidgetId, null);
            today = dateFormat.format(Calendar.getInstance().getTime());

            try { dayOfWeek = Integer.parseInt(prefs.getString("DAY_OF_WEEK", "0")); } catch (Exception e) { dayOfWeek = 0; }

            // Cleared on every load, so a habit that was deleted or archived since the last load
            // falls back to disabled cells.
            habit = null;
            JSONArray arr = new JSONArray(habitsJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject h = arr.getJSONObject(i);
                // An archived habit with the matching id is skipped, as though it were absent.
                if (!h.optBoolean("isArchived", false) && habitId != null && habitId.equals(h.optString("id"))) {
                    habit = h;
                    habitName = h.optString("name", "Habit");
                    break;
                }
            }

            // Rebuilt here, after parsing; if an exception occurs earlier, the lists keep the
            // previous week.
            dates.clear();
            dayNames.clear();
            final Calendar cal = Calendar.getInstance();
            final int currentDay = cal.get(Calendar.DAY_OF_WEEK);
            // Move back to the configured first day of the week
            int diff = (currentDay - 1 - dayOfWeek + 7) % 7;
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so currentDay - 1 is
            // a Sunday-based index. Example: on a Wednesday (4) with dayOfWeek 1, (4 - 1 - 1 + 7)
            // % 7 = 2, so the week starts two days back on Monday. With dayOfWeek 0 it goes back 3
            // days to Sunday. The + 7 keeps the result non-negative when dayOfWeek is larger than
            // currentDay - 1.
            cal.add(Calendar.DAY_OF_MONTH, -diff);
            // Day-name abbreviations follow the app's language setting, not the device locale.
            final Locale locale = HabitWidgetViews.parseLocale(prefs.getString("lang", "en"));
            final SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEE", locale);
            for (int i = 0; i < 7; i++) {
                dates.add(dateFormat.format(cal.getTime()));
                dayNames.add(dayNameFormat.format(cal.getTime()));
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
        } catch (Exception e) {
            Log.e("DrinkWaterWidget", "loadData error", e);
        }
    }

    /**
     * An index outside dates, or a date that no longer parses, lands in the catch and returns
     * null.
     */
    @Override
    public RemoteViews getViewAt(int position) {
        try {
            final String date = dates.get(position);
            final String dayName = dayNames.get(position);
            final String dayNum = dayFormat.format(dateFormat.parse(date));
            final RemoteViews row = new RemoteViews(context.getPackageName(), ResourceIds.layoutWeekItem);
            row.setTextViewText(ViewIds.dayName, dayName);
            row.setTextColor(ViewIds.dayName, gray);
            row.setTextViewText(ViewIds.dayNum, dayNum);

            // A day is active only if a habit was found and HabitStyles.verifyHabitForCalendar
            // accepts that date.
            final boolean showTick = habit != null && HabitStyles.verifyHabitForCalendar(habit, today, date);
            final Calendar dateCal = Calendar.getInstance();
            dateCal.setTime(dateFormat.parse(date));
            final Calendar todayCal = Calendar.getInstance();
            todayCal.setTime(dateFormat.parse(today));
            // Both calendars come from dd/MM/yyyy strings parsed at midnight, so the time of day
            // never affects isFuture.
            final boolean isFuture = dateCal.after(todayCal);
            final boolean isToday = date.equals(today);
            // Sent to the receiver as an extra, so every cell carries an intent but a future or
            // unscheduled day is flagged as not clickable.
            final boolean clickable = showTick && !isFuture;

            final int bg;
            final int color;
            // An inactive day gets the disabled style, an active future day gets empty_blur, and a
            // past or current active day gets the status HabitStyles computes for that date
            // relative to today.
            if (!showTick) {
                bg = dayStyle("disabled", isDarkMode, false);
                color = StatusColors.statusTextColor("disabled", isDarkMode);
            } else if (isFuture) {
                bg = dayStyle("empty_blur", isDarkMode, true);
                color = StatusColors.statusTextColor("empty_blur", isDarkMode);
            } else {
                final SharedPreferences prefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
                int dayOfWeek2 = 0;
                // Reread per cell, so a changed start day affects the status here at once, while
                // the week's dates change only on the next loadData.
                try { dayOfWeek2 = Integer.parseInt(prefs.getString("DAY_OF_WEEK", "0")); } catch (Exception e) {}
                final String status = HabitStyles.getFilteredStyle(habit, date, today, dayOfWeek2);
                bg = dayStyle(status, isDarkMode, true);
                color = StatusColors.statusTextColor(status != null ? status : "", isDarkMode);
            }

            row.setInt(ViewIds.dayNum, "setBackgroundResource", bg);
            row.setTextColor(ViewIds.dayNum, color);

            // Without a habit no intent is attached, so the cells do not respond to taps.
            if (habit != null) {
                final Intent fillIn = new Intent();
                fillIn.putExtra("habit_id", habitId);
                fillIn.putExtra("habit_name", habitName);
                fillIn.putExtra("day", date);
                fillIn.putExtra("clickable", clickable);
                row.setOnClickFillInIntent(ViewIds.dayNum, fillIn);
            }

            return row;
        } catch (Exception e) {
            Log.e("DrinkWaterWidget", "getViewAt error", e);
            return null;
        }
    }

    /**
     * A null or empty status gives the no-frequency background when hasStatus is false and the
     * empty background when it is true. Any unlisted status also gets the empty background.
     */
    private int dayStyle(String status, boolean isDark, boolean hasStatus) {
        if (status == null || status.isEmpty()) {
            if (!hasStatus) return isDark ? DrawableIds.category_no_frequency_bg_dark : DrawableIds.category_no_frequency_bg;
            return isDark ? DrawableIds.empty_bg_dark : DrawableIds.empty_bg;
        }
        switch (status) {
            case "current": return isDark ? DrawableIds.current_bg_dark : DrawableIds.current_bg;
            case "current_blur": return isDark ? DrawableIds.current_blur_bg_dark : DrawableIds.current_blur_bg;
            case "completed": return isDark ? DrawableIds.category_completed_bg_dark : DrawableIds.category_completed_bg;
            case "failed": return isDark ? DrawableIds.category_failed_bg_dark : DrawableIds.category_failed_bg;
            case "failed_blur": return isDark ? DrawableIds.category_failed_blur_bg_dark : DrawableIds.category_failed_blur_bg;
            case "pending": return isDark ? DrawableIds.category_pending_bg_dark : DrawableIds.category_pending_bg;
            case "pending_blur": return isDark ? DrawableIds.category_pending_blur_bg_dark : DrawableIds.category_pending_blur_bg;
            case "empty": return isDark ? DrawableIds.empty_bg_dark : DrawableIds.empty_bg;
            case "empty_blur": return isDark ? DrawableIds.empty_blur_bg_dark : DrawableIds.empty_blur_bg;
            case "disabled": return isDark ? DrawableIds.category_no_frequency_bg_dark : DrawableIds.category_no_frequency_bg;
            default: return isDark ? DrawableIds.empty_bg_dark : DrawableIds.empty_bg;
        }
    }

    /**
     * Same layout as a real cell, with blank text, so the grid keeps its shape while cells load.
     */
    @Override
    public RemoteViews getLoadingView() {
        final RemoteViews loading = new RemoteViews(context.getPackageName(), ResourceIds.layoutWeekItem);
        loading.setTextViewText(ViewIds.dayName, "");
        loading.setTextViewText(ViewIds.dayNum, "");
        // A transparent background, so the loading cell shows no day style.
        loading.setInt(ViewIds.dayNum, "setBackgroundColor", Color.TRANSPARENT);
        return loading;
    }

    static {
        // Fixed gray shared by every instance; it does not change with the light or dark mode.
        gray = Color.parseColor("#8E8E93");
    }
}
