/*
 * Renders the mood calendar home-screen widget from shared preferences and a translation file in
 * assets. onUpdate and the custom refresh broadcast both route each widget id through
 * updateWidget. updateWidget picks the theme and language, then shows either a Pro message or the
 * calendar. For the calendar it sets the title and month labels, sizes the grid to the month's
 * week count, binds the grid to MoodCalendarRemoteViewsService, and installs a click template.
 * Taps on a day cell come back to onReceive as the click broadcast, which opens a view or create
 * deep link for that date.
 */
package com.solridex.habit.tracker;

import app.habit.calendar.HabitWidgetViews;
import app.habit.calendar.ResourceIds;
import app.habit.calendar.StatusColors;
import app.habit.calendar.DrawableIds;
import app.habit.calendar.ViewIds;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.json.JSONObject;

public class MoodCalendarWidgetProvider extends AppWidgetProvider {
    /**
     * Secondary grey for the month label; unlike the title, it does not change with the theme.
     */
    private static final int textColor = Color.parseColor("#8E8E93");

    // Calculates number of weeks needed for current month given the week start day
    private static int weeksInMonth(int weekStartDay) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int firstDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1; // Sunday=0..Saturday=6
        // weekStartDay is expected in 0..6 on the same Sunday=0 scale. This gives how many leading
        // blank cells come before day 1 in the first row.
        int adjustedFirst = (firstDayOfWeek - weekStartDay + 7) % 7;
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int totalCells = adjustedFirst + daysInMonth;
        // Rounds up to whole rows. Example: a 31-day month starting Wednesday (3) with Monday
        // start (1) gives 2 blanks + 31 = 33 cells, and (33 + 6) / 7 = 5 weeks.
        return (totalCells + 6) / 7;
    }

    // Load JSON language file from assets
    public static JSONObject loadLanguage(Context context, String lang) {
        try {
            InputStream is = context.getAssets().open("lang/" + lang.toLowerCase() + ".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            return new JSONObject(json);
        } catch (Exception e) {
            android.util.Log.e("MoodCalendar", "Failed to load language", e);
            return new JSONObject();
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), ResourceIds.moodCalendarWidget);

        SharedPreferences prefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
        String theme = prefs.getString("mode", "dark");
        boolean isDark = theme.equals("dark");
        String langCode = prefs.getString("lang", "en");
        // The flag is stored as a string, so only "true" (any case) counts as subscribed. A
        // missing or other value shows the Pro message.
        boolean isSubscribed = Boolean.parseBoolean(prefs.getString("isSubscribed", "false"));

        int widgetBg = isDark
                ? DrawableIds.widgetBackgroundDark
                : DrawableIds.widgetBackgroundLight;
        int labelTextColor = StatusColors.labelColor(isDark);

        views.setInt(ViewIds.moodCalendarRoot, "setBackgroundResource", widgetBg);
        JSONObject langObj = loadLanguage(context, langCode);

        if (!isSubscribed) {
            views.setViewVisibility(ViewIds.moodCalendarContent, View.GONE);
            views.setViewVisibility(ViewIds.proMessage, View.VISIBLE);
            views.setTextViewText(ViewIds.proMessage,
                    langObj.optString("SolriDex Pro", "SolriDex Pro"));
            views.setTextColor(ViewIds.proMessage, labelTextColor);

        } else {
            views.setViewVisibility(ViewIds.moodCalendarContent, View.VISIBLE);
            views.setViewVisibility(ViewIds.proMessage, View.GONE);

            views.setTextViewText(ViewIds.calendarTitle,
                    langObj.optString("Mood Calendar", "Mood Calendar"));
            views.setTextColor(ViewIds.calendarTitle, labelTextColor);

            DateTimeFormatter fmt = DateTimeFormatter.ofPattern(
                    "MMMM yyyy",
                    HabitWidgetViews.parseLocale(langCode)
            );
            // LocalDate.now() and the Calendar in weeksInMonth both read the current month from
            // the default clock and zone, so the label and the grid height describe the same
            // month.
            String monthYearText = LocalDate.now().format(fmt);
            views.setTextViewText(ViewIds.monthLabel, monthYearText);
            views.setTextColor(ViewIds.monthLabel, textColor);

            int weekStart = 0;
            try {
                // A non-numeric stored value leaves weekStart at 0, the Sunday start.
                weekStart = Integer.parseInt(prefs.getString("DAY_OF_WEEK", "0"));
            } catch (Exception ignored) {}

            int weeks = weeksInMonth(weekStart);
            int BOTTOM_PADDING_DP = 24;
            int CELL_HEIGHT_DP = 32;
            float density = context.getResources().getDisplayMetrics().density;
            // Example: 5 weeks × 32 dp + 24 dp = 184 dp, which is 506 px at density 2.75.
            int heightPx = (int) ((weeks * CELL_HEIGHT_DP + BOTTOM_PADDING_DP) * density);

            // setViewLayoutHeight exists only from API 31. On older versions the grid keeps the
            // height from its layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                views.setViewLayoutHeight(ViewIds.moodCalendarGrid, heightPx, TypedValue.COMPLEX_UNIT_PX);
            }

            Intent serviceIntent = new Intent(context, MoodCalendarRemoteViewsService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intents that differ only in extras compare as equal. A unique data URI (widget id
            // plus a timestamp) makes the system treat each binding as new rather than reusing a
            // cached adapter.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME) + "#" + System.currentTimeMillis()));
            views.setRemoteAdapter(ViewIds.moodCalendarGrid, serviceIntent);
            views.setEmptyView(ViewIds.moodCalendarGrid, ViewIds.proMessage);

            Intent clickIntent = new Intent(context, MoodCalendarWidgetProvider.class);
            clickIntent.setAction("com.solridex.CLICK_MOOD_DAY");
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // The per-cell fill-in intents must be merged into this template to add the date,
            // hasMood and clickable extras that onReceive reads. From API 31 that merging requires
            // an explicitly mutable PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, clickIntent, flags);
            views.setPendingIntentTemplate(ViewIds.moodCalendarGrid, pi);
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Forces the grid adapter to reload its items even when the views themselves did not
        // change. Only subscribers' grids reload: a reload would hide the Pro message, the grid's
        // empty view.
        if (isSubscribed) appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, ViewIds.moodCalendarGrid);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first lets the standard widget broadcasts reach onUpdate before the custom
        // actions are checked.
        super.onReceive(context, intent);
        String action = intent.getAction();

        if ("com.solridex.UPDATE_MOOD_CALENDAR_WIDGETS".equals(action)) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName name = new ComponentName(context, MoodCalendarWidgetProvider.class);
            // Refreshes every placed instance of this widget, not just one id.
            onUpdate(context, mgr, mgr.getAppWidgetIds(name));
            return;
        }

        if ("com.solridex.CLICK_MOOD_DAY".equals(action)) {
            String iso = intent.getStringExtra("date");
            boolean hasMood = intent.getBooleanExtra("hasMood", false);
            boolean clickable = intent.getBooleanExtra("clickable", true);
            // Cells default to clickable when the extra is absent. A missing date ends the tap
            // without launching anything.
            if (!clickable || iso == null) return;

            String url = hasMood
                    ? "solridex://viewMood?date=" + iso
                    : "solridex://createMood?date=" + iso;

            Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is required because the activity is started from a broadcast receiver's
            // context, not an activity.
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) updateWidget(context, appWidgetManager, id);
    }
}
