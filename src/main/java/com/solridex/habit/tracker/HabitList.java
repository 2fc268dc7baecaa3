/*
 * Renders a habit-list home-screen widget from JSON kept in shared preferences and reacts to taps
 * on its day cells. A day-click broadcast does one of two things. For progressType 0 it cycles the
 * tapped day's status in the habit's userActivity map, saves HABITS and asks WidgetBroadcaster to
 * refresh; for any other type it opens the app through a deep link. onUpdate rebuilds each widget
 * instance: it sets a gradient background by mode and shows a translated message when not
 * subscribed or when no habit is left. Otherwise it shows a header of the last seven weekday
 * labels and one row per habit built by HabitWidgetViews, with the dayOfWeek field carrying the
 * DAY_OF_WEEK preference into each row.
 */
package com.solridex.habit.tracker;

import app.habit.calendar.HabitWidgetViews;
import app.habit.calendar.ResourceIds;
import app.habit.calendar.StatusColors;
import app.habit.calendar.DrawableIds;
import app.habit.calendar.ViewIds;
import app.habit.calendar.WidgetBroadcaster;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class HabitList extends AppWidgetProvider {

    /**
     * Overwritten from the DAY_OF_WEEK preference on every render that gets as far as building
     * rows; 0 when the value is missing or not an integer.
     */
    private int dayOfWeek = 0;

    /**
     * Maps a non-zero progressType to the actionType query value of the deep link; e.g. 3 gives
     * done_habit_timer, and any value outside 1 to 4 gives an empty string.
     */
    private String getActionType(int progressType) {
        return switch (progressType) {
            case 1 -> "done_integer";
            case 2 -> "done_habit";
            case 3 -> "done_habit_timer";
            case 4 -> "done_habit_stopwatch";
            default -> "";
        };
    }

    /**
     * Reads lang/<lang lower-cased>.json from the app assets as UTF-8 into a JSON object whose
     * keys are the English texts. Any failure, such as a missing file or bad JSON, yields an empty
     * object, so every optString lookup falls back to its English default.
     */
    public static JSONObject loadTranslations(Context context, String lang) {
        try {
            InputStream is = context.getAssets().open("lang/" + lang.toLowerCase() + ".json");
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

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling the base class first keeps the standard widget broadcasts routed to onUpdate;
        // the two custom actions below are checked independently of it.
        super.onReceive(context, intent);
        String action = intent.getAction();

        if ("com.solridex.habit.tracker.CLICK_DAY".equals(action)) {
            String habitId = intent.getStringExtra("habit_id");
            String day = intent.getStringExtra("day");
            boolean clickable = intent.getBooleanExtra("clickable", false);

            // clickable defaults to false, so a click intent without that extra, or without
            // habit_id or day, changes nothing.
            if (!clickable || habitId == null || day == null) return;

            try {
                SharedPreferences prefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
                String json = prefs.getString("HABITS", "[]");
                JSONArray habits = new JSONArray(json);

                // Habits are matched by id and only the first match is handled, as the loop breaks
                // after it.
                for (int i = 0; i < habits.length(); i++) {
                    JSONObject habit = habits.getJSONObject(i);
                    String id = habit.optString("id");
                    if (!habitId.equals(id)) {
                        continue;
                    }

                    int progressType = habit.optInt("progressType", 0);

                    // progressType 0, which is also the default when the field is missing, is
                    // toggled right here; any other type is handed to the app.
                    if (progressType == 0) {
                        JSONObject activity = habit.optJSONObject("userActivity");
                        if (activity == null) {
                            activity = new JSONObject();
                        }

                        // Each tap moves the day one step through a cycle: absent becomes 0, 0
                        // becomes 1, and 1 removes the key. Any other stored number is left as is,
                        // yet the habit is still saved and a refresh sent. A non-numeric value
                        // makes getInt throw, which the catch below logs without saving.
                        if (activity.has(day)) {
                            int currentStatus = activity.getInt(day);
                            if (currentStatus == 0) {
                                activity.put(day, 1);
                            } else if (currentStatus == 1) {
                                activity.remove(day);
                            }
                        } else {
                            activity.put(day, 0);
                        }

                        // The habit object was changed in place, and the whole array is written
                        // back as one string. apply updates the in-memory preferences at once and
                        // writes to disk in the background, so the refresh below reads the new
                        // value.
                        habit.put("userActivity", activity);
                        habits.put(i, habit);
                        prefs.edit().putString("HABITS", habits.toString()).apply();

                        WidgetBroadcaster.sendWidgetUpdates(context);
                    } else {
                        Intent intentToOpen = new Intent(Intent.ACTION_VIEW);
                        // habitId and day go into the query as given; e.g. progressType 2 yields
                        // actionType=done_habit. FLAG_ACTIVITY_NEW_TASK is needed because a
                        // broadcast receiver's context is not an activity.
                        Uri deepLink = Uri.parse("solridex://widgetAction?id=" + habitId + "&date=" + day + "&actionType=" + getActionType(progressType));
                        intentToOpen.setData(deepLink);
                        intentToOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intentToOpen);
                    }
                    break;
                }
            } catch (Exception e) {
                Log.e("HabitList", "Error handling click", e);
            }
        }

        // Re-renders every instance of this provider, using ids looked up from the widget manager
        // rather than taken from the intent.
        if ("com.solridex.habit.tracker.UPDATE_WIDGETS".equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, HabitList.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id gets its own try block, so a failure in one instance is logged and the
        // loop carries on with the next; preferences and translations are re-read per instance.
        for (int appWidgetId : appWidgetIds) {
            try {
                SharedPreferences prefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);

                String mode = prefs.getString("mode", "dark");
                String lang = prefs.getString("lang", "en");
                JSONObject translations = loadTranslations(context, lang);
                String habitsJson = prefs.getString("HABITS", "[]");
                JSONArray allHabits = new JSONArray(habitsJson);
                // isSubscribed is stored as a string; only a case-insensitive "true" counts as
                // subscribed.
                boolean isSubscribed = Boolean.parseBoolean(prefs.getString("isSubscribed", "false"));
                RemoteViews views = new RemoteViews(context.getPackageName(), ResourceIds.habit_list);
                boolean isDark = mode.equals("dark");
                
                // Set Background
                int backgroundId = isDark ? DrawableIds.gradient_background_dark : DrawableIds.gradient_background_light;
                views.setInt(ViewIds.habit_list_bg, "setBackgroundResource", backgroundId);

                // Check if is subscribed
                if (!isSubscribed) {
                    String message = translations.optString("SolriDex Pro", "SolriDex Pro");
                    // Both containers are emptied and only the message is shown; continue then
                    // skips the list build for this instance.
                    views.removeAllViews(ViewIds.largeScrollView);
                    views.removeAllViews(ViewIds.habit_list_rows);
                    views.setViewVisibility(ViewIds.habit_list_message, View.VISIBLE);
                    views.setTextViewText(ViewIds.habit_list_message, message);
                    views.setTextColor(ViewIds.habit_list_message, StatusColors.labelColor(isDark));
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                    continue;
                }

                // Take selected habits for this widget
                Set<String> selectedIds = prefs.getStringSet("SELECTED_HABITS_" + appWidgetId, null);
                JSONArray habits;
                if (selectedIds != null) {
                    habits = new JSONArray();
                    for (int i = 0; i < allHabits.length(); i++) {
                        JSONObject h = allHabits.getJSONObject(i);
                        if (!h.optBoolean("isArchived", false) && selectedIds.contains(h.optString("id"))) {
                            habits.put(h);
                        }
                    }
                } else {
                    // Without a saved selection every habit is shown, except archived ones.
                    habits = new JSONArray();
                    for (int i = 0; i < allHabits.length(); i++) {
                        if (!allHabits.getJSONObject(i).optBoolean("isArchived", false)) habits.put(allHabits.get(i));
                    }
                }

                // Reached when HABITS is empty, every habit is archived, or none of the selected
                // ids remain.
                if (habits.length() == 0) {
                    String message = translations.optString("No active habit selected.", "No active habit selected.");
                    views.removeAllViews(ViewIds.largeScrollView);
                    views.removeAllViews(ViewIds.habit_list_rows);
                    views.setViewVisibility(ViewIds.habit_list_message, View.VISIBLE);
                    views.setTextViewText(ViewIds.habit_list_message, message);
                    views.setTextColor(ViewIds.habit_list_message, StatusColors.labelColor(isDark));
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                    continue;
                }

                String categoryJson = prefs.getString("CATEGORY", "[]");
                JSONArray categories = new JSONArray(categoryJson);

                // Create header layout for days of the week
                RemoteViews headerRow = new RemoteViews(context.getPackageName(), ResourceIds.habit_list_header);
                headerRow.removeAllViews(ViewIds.habit_list_header_days);

                Locale locale = HabitWidgetViews.parseLocale(lang); 

                DateFormat dayFormat = new SimpleDateFormat("EEE", locale);

                Calendar c = Calendar.getInstance();
                // Starting six days back makes the seven labels end on today: if today is a
                // Wednesday the header reads Thursday through Wednesday. The calendar is advanced
                // after each label, so it ends one day past today.
                c.add(Calendar.DAY_OF_MONTH, -6);

                int darkColor = Color.parseColor("#8E8E93");
                int lightColor = Color.parseColor("#8E8E93");
                int textColor = isDark ? darkColor : lightColor;

                // Create a "EEE" label for each of the last seven days
                for (int i = 0; i < 7; i++) {
                    String dateStr = dayFormat.format(c.getTime());
                    RemoteViews labelCell = new RemoteViews(context.getPackageName(), ResourceIds.habit_list_day_cell);
                    labelCell.setTextViewText(ViewIds.habit_list_day_text, dateStr);
                    labelCell.setTextColor(ViewIds.habit_list_day_text, textColor);
                    headerRow.addView(ViewIds.habit_list_header_days, labelCell);
                    c.add(Calendar.DAY_OF_MONTH, 1);
                }
                
                // Add header layout to main layout
                views.removeAllViews(ViewIds.largeScrollView);
                views.addView(ViewIds.largeScrollView, headerRow);
                views.removeAllViews(ViewIds.habit_list_rows);

                // Today's date and the saved DAY_OF_WEEK
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                // Locale.ENGLISH keeps the dd/MM/yyyy string in ASCII digits whatever the device
                // language, so every row gets the same date form.
                String todayDate = sdf.format(Calendar.getInstance().getTime());

                // A non-numeric DAY_OF_WEEK string throws here and falls back to 0 instead of
                // aborting this render.
                try {
                    String dayOfWeekSaved = prefs.getString("DAY_OF_WEEK", "0");
                    dayOfWeek = Integer.parseInt(dayOfWeekSaved);
                } catch (Exception e) {
                    dayOfWeek = 0;
                }

                int total = habits.length();
                for (int i = 0; i < total; i++) {
                    JSONObject habit = habits.getJSONObject(i);
                    // isLast is true only for the final row, letting buildWidget treat it apart
                    // from the rest.
                    boolean isLast = (i == total - 1);
                    RemoteViews habitCell = HabitWidgetViews.buildWidget(context, habit, mode, todayDate, dayOfWeek, categories, isLast);    
                    views.addView(ViewIds.habit_list_rows, habitCell);
                }

                views.setViewVisibility(ViewIds.habit_list_message, View.GONE);
                appWidgetManager.updateAppWidget(appWidgetId, views);

            } catch (Exception e) {
                // On failure this instance is not updated in this pass and keeps whatever it
                // showed before.
                Log.e("HabitList", "Error updating widget", e);
            }
        }
    }

}
