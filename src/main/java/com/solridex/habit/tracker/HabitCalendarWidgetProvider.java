/*
 * Draws and drives the home-screen calendar widget from the same "group.habit.tracker" preferences
 * the configuration activity writes. updateWidget picks either a centred message state (not
 * subscribed, or no selected non-archived habit) or a calendar state with a header, a grid sized
 * to the month and an adapter from HabitCalendarRemoteViewsService. onUpdate and the
 * UPDATE_CALENDAR_WIDGETS broadcast both route to updateWidget. Grid cell taps return as
 * CLICK_CALENDAR_DAY broadcasts: progress type 0 is toggled in the preferences and the grids are
 * reloaded, while other types open the app through a widgetAction deep link.
 */
package com.solridex.habit.tracker;

import app.habit.calendar.DrawableIds;
import app.habit.calendar.HabitWidgetViews;
import app.habit.calendar.ResourceIds;
import app.habit.calendar.StatusColors;
import app.habit.calendar.ViewIds;
import app.habit.calendar.WidgetBroadcaster;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HabitCalendarWidgetProvider extends AppWidgetProvider {

    private static final int mutedColor = Color.parseColor("#8E8E93");

    /**
     * Rebuilds the whole RemoteViews for one widget and pushes it. The configuration activity
     * calls this directly after a selection, as do onUpdate and the update broadcast.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), ResourceIds.calendarWidgetLayout);

        SharedPreferences sharedPref = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
        String mode = sharedPref.getString("mode", "dark");
        boolean isDark = mode.equals("dark");
        String locale = sharedPref.getString("lang", "en");
        JSONObject langJson = loadLanguage(context, locale);

        Locale monthLocale = HabitWidgetViews.parseLocale(locale);
        DateTimeFormatter monthFormat = DateTimeFormatter.ofPattern("MMM yyyy", monthLocale);
        // The "MMM yyyy" pattern gives the current month's abbreviated name and four-digit year in
        // the locale derived from the "lang" preference.
        String headerMonth = LocalDate.now().format(monthFormat);

        int backgroundRes = isDark ? DrawableIds.darkBackground : DrawableIds.lightBackground;
        int textPrimary = StatusColors.labelColor(isDark);

        views.setInt(ViewIds.widgetRoot, "setBackgroundResource", backgroundRes);

        // Pro check
        String isSub = sharedPref.getString("isSubscribed", "false");
        // parseBoolean is true only for "true", ignoring case; a missing or other value counts as
        // not subscribed and shows the Pro message.
        boolean isPro = Boolean.parseBoolean(isSub);

        String habitsJson = sharedPref.getString("HABITS", "[]");
        // This is null for a widget that was never configured, which leaves habitName null.
        String savedHabitId = sharedPref.getString("CALENDAR_WIDGET_HABIT_ID_" + appWidgetId, null);

        String habitName = null;
        try {
            JSONArray habitsArray = new JSONArray(habitsJson);
            for (int i = 0; i < habitsArray.length(); i++) {
                JSONObject habit = habitsArray.getJSONObject(i);
                if (habit.optBoolean("isArchived", false)) continue;
                // A selected habit that has since been archived or removed finds no match, so the
                // widget shows the "No active habit selected." message.
                if (savedHabitId != null && savedHabitId.equals(habit.optString("id"))) {
                    habitName = habit.optString("name", "Habit");
                    break;
                }
            }
        } catch (Exception e) {
            // After a parse failure habitName stays null, so the widget falls back to a message
            // rather than a calendar.
            Log.e("solridex", "Failed to parse habits", e);
        }

        // State: show centered message or calendar?
        boolean showMessage = false;
        String msgText = null;
        // Subscription is checked first, so a non-Pro user sees the Pro message even with a habit
        // selected.
        if (!isPro) {
            msgText = langJson.optString("SolriDex Pro", "SolriDex Pro");
            showMessage = true;
        } else if (isPro && habitName == null) {
            msgText = langJson.optString("No active habit selected.", "No active habit selected.");
            showMessage = true;
        }

        // The message state hides the header and grid, and skips the adapter and click template.
        if (showMessage) {
            views.setViewVisibility(ViewIds.messageText, View.VISIBLE);
            views.setTextViewText(ViewIds.messageText, msgText);
            views.setTextColor(ViewIds.messageText, textPrimary);
            views.setViewVisibility(ViewIds.calendarHeader, View.GONE);
            views.setViewVisibility(ViewIds.calendarGrid, View.GONE);
        } else {
            views.setViewVisibility(ViewIds.messageText, View.GONE);
            views.setViewVisibility(ViewIds.calendarHeader, View.VISIBLE);
            views.setViewVisibility(ViewIds.calendarGrid, View.VISIBLE);
            if (habitName != null) {
                views.setTextViewText(ViewIds.habitNameText, habitName);
                views.setTextViewText(ViewIds.monthText, headerMonth);
                views.setTextColor(ViewIds.habitNameText, textPrimary);
                views.setTextColor(ViewIds.monthText, mutedColor);
            }
            // Adaptive grid height: header(24dp) + rows * cellHeight(32dp)
            int dayOfWeek = 0;
            try {
                // "DAY_OF_WEEK" shifts the first column of the week; a missing or non-numeric
                // value keeps 0.
                dayOfWeek = Integer.parseInt(sharedPref.getString("DAY_OF_WEEK", "0"));
            } catch (Exception ignored) {}
            int weekCount = countCalendarWeeks(dayOfWeek);
            // Example: 5 week rows give 24 + 160 = 184 dp, which at density 3 becomes 552 px after
            // the truncating cast.
            int gridDp = 24 + (weekCount * 32);
            int gridPx = (int)(gridDp * context.getResources().getDisplayMetrics().density);
            // setViewLayoutHeight exists only from API 31; older versions keep the height from the
            // layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                views.setViewLayoutHeight(ViewIds.calendarGrid, gridPx, TypedValue.COMPLEX_UNIT_PX);
            }

        // Calendar grid adapter
        Intent svcIntent = new Intent(context, HabitCalendarRemoteViewsService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intents are compared by data, not extras. Putting the extras in the URI plus a timestamp
        // gives each widget and each update a distinct intent, so a factory built for another
        // widget or an older update is not reused.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME) + "#" + System.currentTimeMillis()));
        views.setRemoteAdapter(ViewIds.calendarGrid, svcIntent);
        // When the adapter reports no items, messageText is shown in place of the grid.
        views.setEmptyView(ViewIds.calendarGrid, ViewIds.messageText);

        // Click template
        Intent clickIntent = new Intent(context, HabitCalendarWidgetProvider.class);
        clickIntent.setAction("com.solridex.CLICK_CALENDAR_DAY");
        // One broadcast template serves every cell. On API 31+ it must be mutable so each cell's
        // fill-in intent can add habit_id, day and clickable.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, clickIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(ViewIds.calendarGrid, pi);
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Only the calendar state has an adapter to reload; a reload would show the grid over
        // the message.
        if (!showMessage) appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, ViewIds.calendarGrid);
    }

    /**
     * Returns how many week rows the current month needs. The weekday of the 1st becomes a 0-based
     * column offset after shifting by dayOfWeek. Example: the 1st is a Wednesday (4) and dayOfWeek
     * is 1, giving (4-1-1+7)%7 = 2; with 31 days that is 33 cells and (33+6)/7 = 5 rows.
     */
    private static int countCalendarWeeks(int dayOfWeek) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int startDow = cal.get(Calendar.DAY_OF_WEEK); // 1=Sun ... 7=Sat
        // Adding 7 keeps the value non-negative, so for dayOfWeek 0 to 6 the offset stays within 0
        // to 6.
        startDow = (startDow - 1 - dayOfWeek + 7) % 7;
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int totalCells = startDow + daysInMonth;
        // Integer ceiling division: any partly filled last week still counts as a row.
        int rows = (totalCells + 6) / 7;
        return rows;
    }

    /**
     * Maps a progress type to the deep link's actionType, and any unlisted type to an empty
     * string. Type 0 is handled in onReceive and never reaches here.
     */
    private String progressTypeToAction(int pt) {
        switch (pt) {
            case 1: return "done_integer";
            case 2: return "done_habit";
            case 3: return "done_habit_timer";
            case 4: return "done_habit_stopwatch";
            default: return "";
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate and the other
        // callbacks; the custom actions are handled below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if ("com.solridex.CLICK_CALENDAR_DAY".equals(action)) {
            String habitId = intent.getStringExtra("habit_id");
            String date = intent.getStringExtra("day");
            boolean clickable = intent.getBooleanExtra("clickable", false);
            // Only taps from cells marked clickable and carrying both extras are acted on; all
            // others are ignored.
            if (clickable && habitId != null && date != null) {
                try {
                    SharedPreferences sharedPref = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
                    String habitsJson = sharedPref.getString("HABITS", "[]");
                    JSONArray habitsArray = new JSONArray(habitsJson);
                    for (int i = 0; i < habitsArray.length(); i++) {
                        JSONObject habit = habitsArray.getJSONObject(i);
                        if (habit.optBoolean("isArchived", false)) continue;
                        // Only the first non-archived habit with a matching id is processed,
                        // because of the break below.
                        if (!habitId.equals(habit.optString("id"))) continue;
                        int pt = habit.optInt("progressType", 0);
                        if (pt == 0) { // progress type 0: toggle directly in SharedPreferences
                            JSONObject ua = habit.optJSONObject("userActivity");
                            if (ua == null) ua = new JSONObject();
                            // The stored day value cycles: absent becomes 0, 0 becomes 1, and 1
                            // removes the entry. Any other value is left unchanged but still
                            // saved.
                            if (ua.has(date)) {
                                int val = ua.getInt(date);
                                if (val == 0) ua.put(date, 1);
                                else if (val == 1) ua.remove(date);
                            } else {
                                ua.put(date, 0);
                            }
                            habit.put("userActivity", ua);
                            habitsArray.put(i, habit);
                            // The whole habits array is re-serialised and written back under
                            // "HABITS".
                            sharedPref.edit().putString("HABITS", habitsArray.toString()).apply();
                            WidgetBroadcaster.sendWidgetUpdates(context);
                            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, HabitCalendarWidgetProvider.class));
                            // Every calendar widget's grid is reloaded, not just the tapped one,
                            // since several widgets may show the same habit.
                            for (int id : ids) mgr.notifyAppWidgetViewDataChanged(id, ViewIds.calendarGrid);
                        } else { // other progress types: hand off to the app through a deep link
                            // Non-toggle types open the app through a deep link, with the habit id
                            // and date URI-encoded.
                            String widgetActionType = progressTypeToAction(pt);
                            Intent activityIntent = new Intent(Intent.ACTION_VIEW);
                            activityIntent.setData(Uri.parse(
                                "solridex://widgetAction?id=" + Uri.encode(habitId) + "&date=" + Uri.encode(date) + "&actionType=" + widgetActionType
                            ));
                            // A broadcast receiver's context has no activity task, so NEW_TASK is
                            // required to start the activity.
                            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(activityIntent);
                        }
                        break;
                    }
                } catch (Exception e) {
                    // JSON errors are logged and the tap is dropped.
                    Log.e("solridex", "Calendar widget error", e);
                }
            }
        } else if ("com.solridex.UPDATE_CALENDAR_WIDGETS".equals(action)) {
            // Redraws every calendar widget instance through updateWidget.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, HabitCalendarWidgetProvider.class));
            for (int id : ids) updateWidget(context, appWidgetManager, id);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each requested widget id is fully rebuilt, including its message-or-calendar choice.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Same as the configuration activity's loader. Any failure returns an empty object, so
     * callers' optString defaults supply the text.
     */
    public static JSONObject loadLanguage(Context context, String langCode) {
        try {
            AssetManager am = context.getAssets();
            InputStream is = am.open("lang/" + langCode.toLowerCase() + ".json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            return new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
