package com.solridex.habit.tracker;

import app.habit.calendar.ActivityFilter;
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
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TodayWidgetProvider extends AppWidgetProvider {

    /**
     * Chooses the deep-link actionType for a non-boolean habit, e.g. progressType 3 gives
     * "done_habit_timer". Type 0 is toggled in place by onReceive and never reaches here, and any
     * other unknown type gives an empty string.
     */
    private String actionTypeOf(int progressType) {
        return switch (progressType) {
            case 1 -> "done_integer";
            case 2 -> "done_habit";
            case 3 -> "done_habit_timer";
            case 4 -> "done_habit_stopwatch";
            default -> "";
        };
    }
    /**
     * Same asset loader as the configure screen's: a language code such as "EN" reads
     * lang/en.json, and any failure yields an empty object so lookups fall back to their defaults.
     */
    public JSONObject loadLanguage(Context context, String langCode) {
        try {
            InputStream is = context.getAssets().open("lang/" + langCode.toLowerCase() + ".json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            return new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject(); // fallback
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to their callbacks; the custom
        // actions are handled below.
        super.onReceive(context, intent);
        String action = intent.getAction();

        // The id, date and type extras come from each row's fill-in intent, merged by the host
        // into the template set in onUpdate.
        if ("com.solridex.ITEM_CLICK".equals(action)) {
            String id = intent.getStringExtra("id");
            String date = intent.getStringExtra("date");
            String type = intent.getStringExtra("type");

            // A click missing any of the three extras is dropped without touching stored data.
            if (id == null || date == null || type == null) {
                return;
            }


            try {
                if (type.equals("habit")) {
                    SharedPreferences prefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
                    String habitsJson = prefs.getString("HABITS", "[]");
                    JSONArray habits = new JSONArray(habitsJson);

                    for (int i = 0; i < habits.length(); i++) {
                        JSONObject habit = habits.getJSONObject(i);
                        if (id.equals(habit.optString("id"))) {
                            int progressType = habit.optInt("progressType", 0);
                            // Only progressType 0 items are toggled here; every other type needs
                            // input in the app.
                            if (progressType == 0) {
                                JSONObject userActivity = habit.optJSONObject("userActivity");
                                if (userActivity == null) {
                                    userActivity = new JSONObject();
                                }

                                int currentStatus;
                                // Cycles the day's entry through absent, 0, 1 and back to absent,
                                // so three taps go absent → 0 → 1 → absent. A stored value other
                                // than 0 or 1 is left unchanged.
                                if (userActivity.has(date)) {
                                    currentStatus = userActivity.getInt(date);
                                    if (currentStatus == 0) {
                                        userActivity.put(date, 1);
                                    } else if (currentStatus == 1) {
                                        userActivity.remove(date);
                                    }
                                } else {
                                    userActivity.put(date, 0);
                                }
                                // The edited object is put back into the array, and the whole
                                // array is then reserialised under HABITS.
                                habit.put("userActivity", userActivity);
                                habits.put(i, habit);
                                prefs.edit().putString("HABITS", habits.toString()).apply();
                                // apply() writes asynchronously; the broadcast then triggers a
                                // redraw of the widgets, which read the edited preferences.
                                WidgetBroadcaster.sendWidgetUpdates(context);
                            } else {
                                // Open the app via deep link for non-boolean habits

                                Intent activityIntent = new Intent(Intent.ACTION_VIEW);
                                activityIntent.setData(Uri.parse("solridex://widgetAction?id=" + id + "&date=" + date + "&actionType=" + actionTypeOf(progressType)));
                                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(activityIntent);
                            }
                            // Only the first item with a matching id is handled.
                            break;
                        }
                    }
                } else if (type.equals("recurring-task")) {
                    SharedPreferences prefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
                    String recurringTasksJson = prefs.getString("RECURRINGTASK", "[]");
                    JSONArray recurringTasks = new JSONArray(recurringTasksJson);

                    for (int i = 0; i < recurringTasks.length(); i++) {
                        JSONObject task = recurringTasks.getJSONObject(i);
                        if (id.equals(task.optString("id"))) {
                            int progressType = task.optInt("progressType", 0);
                            // Same three-step cycle as habits, but every non-boolean recurring
                            // task opens the app with the fixed actionType done_recurring_task.
                            if (progressType == 0) {
                                JSONObject userActivity = task.optJSONObject("userActivity");
                                if (userActivity == null) {
                                    userActivity = new JSONObject();
                                }

                                int currentStatus;
                                if (userActivity.has(date)) {
                                    currentStatus = userActivity.getInt(date);
                                    if (currentStatus == 0) {
                                        userActivity.put(date, 1);
                                    } else if (currentStatus == 1) {
                                        userActivity.remove(date);
                                    }
                                } else {
                                    userActivity.put(date, 0);
                                }
                                task.put("userActivity", userActivity);
                                recurringTasks.put(i, task);
                                prefs.edit().putString("RECURRINGTASK", recurringTasks.toString()).apply();
                                WidgetBroadcaster.sendWidgetUpdates(context);
                            } else {
                                // Open the app via deep link for non-boolean recurring tasks

                                Intent activityIntent = new Intent(Intent.ACTION_VIEW);
                                activityIntent.setData(Uri.parse("solridex://widgetAction?id=" + id + "&date=" + date + "&actionType=done_recurring_task"));
                                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(activityIntent);
                            }
                            break;
                        }
                    }
                } else if (type.equals("task")) {
                    SharedPreferences prefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
                    String tasksJson = prefs.getString("TASKS", "[]");
                    JSONArray tasks = new JSONArray(tasksJson);

                    for (int i = 0; i < tasks.length(); i++) {
                        JSONObject task = tasks.getJSONObject(i);
                        if (id.equals(task.optString("id"))) {
                            // Check for checkList (subtasks)
                            JSONArray checkList = task.optJSONArray("checkList");
                            // A task with a non-empty checkList is never toggled here; the app is
                            // opened instead.
                            if (checkList != null && checkList.length() > 0) {
                                // If task has checkList, open activity

                                Intent activityIntent = new Intent(Intent.ACTION_VIEW);
                                activityIntent.setData(Uri.parse("solridex://widgetAction?id=" + id + "&date=" + date + "&actionType=done_task"));
                                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(activityIntent);
                                break;
                            }


                            JSONObject userActivity = task.optJSONObject("userActivity");
                            if (userActivity == null) {
                                userActivity = new JSONObject();
                            }

// Toggle task completion status without activity
                            if (task.optBoolean("completed", false)) {

                                task.put("completed", false);
                                task.put("completedDate", null);
                            } else {

                                task.put("completed", true);
                                task.put("completedDate", date);
                            }

// Update userActivity
                            task.put("userActivity", userActivity);
                            tasks.put(i, task);

// Save updated tasks with original key
                            prefs.edit().putString("TASKS", tasks.toString()).apply();

                            WidgetBroadcaster.sendWidgetUpdates(context);

                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // A parse error in the stored JSON is only logged; if it happens before apply(),
                // preferences are left as they were.
                Log.e("HabitList", "Error handling click", e);
            }
        }


        // Recomputes every placed instance of this provider, whether the broadcast is the system
        // update or the app's own refresh.
        if (
                AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) ||
                        "com.solridex.UPDATE_TODAY_WIDGETS".equals(intent.getAction())
        ) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, com.solridex.habit.tracker.TodayWidgetProvider.class)
            );
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Theme, language and item data are reread from preferences for each widget on every
            // update.
            SharedPreferences prefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
            String mode = prefs.getString("mode", "dark");

            boolean isDark = mode.equals("dark");

            Intent serviceIntent = new Intent(context, TodayWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The current time is added to the intent's URI form and set as data, so each update's
            // adapter intent differs from the last and the host binds a fresh list factory instead
            // of reusing one.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME) + "#" + System.currentTimeMillis()));

            RemoteViews views = new RemoteViews(context.getPackageName(), ResourceIds.todayWidgetLayout);
            views.setRemoteAdapter(ViewIds.widgetList, serviceIntent);

            Intent clickIntent = new Intent(context, TodayWidgetProvider.class);
            clickIntent.setAction("com.solridex.ITEM_CLICK");
            // All widgets share one template with request code 0; FLAG_MUTABLE lets the host merge
            // each row's id, date and type extras into it, and FLAG_UPDATE_CURRENT keeps the
            // existing PendingIntent.
            PendingIntent clickPendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setPendingIntentTemplate(ViewIds.widgetList, clickPendingIntent);

            int widgetBg = isDark ? DrawableIds.widgetBackgroundDark : DrawableIds.widgetBackgroundLight;
            int percentTextColor = isDark ? StatusColors.labelDark : StatusColors.labelLight;
            int subtitleColor = isDark ? Color.parseColor("#8E8E93") : Color.parseColor("#8E8E93");
            int dividerColor = isDark ? Color.parseColor("#5C545458") : Color.parseColor("#1F3C3C43");

            views.setInt(ViewIds.widgetRoot, "setBackgroundResource", widgetBg);
            views.setTextColor(ViewIds.dateText, subtitleColor);
            views.setInt(ViewIds.headerDivider, "setBackgroundColor", dividerColor);

            views.setTextColor(ViewIds.progressLabel, percentTextColor);
            views.setTextColor(ViewIds.progressValue, percentTextColor);

            int progressBg = isDark ? DrawableIds.progressBackgroundDark :DrawableIds.progressBackgroundLight;
            views.setInt(ViewIds.progressContainer, "setBackgroundResource", progressBg);
            views.setTextColor(ViewIds.listHeader, isDark ? Color.parseColor("#EBEBF5") : Color.parseColor("#3C3C43"));
            views.setTextColor(ViewIds.messageText, isDark ? StatusColors.labelDark : StatusColors.labelLight);

            String appLanguage = prefs.getString("lang", "en");
            Locale locale = HabitWidgetViews.parseLocale(appLanguage);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM yyyy", locale);
            // Today's date is formatted in the app's language and upper-cased for the header.
            String formattedDate = LocalDate.now().format(formatter).toUpperCase();


            views.setTextViewText(ViewIds.dateText, formattedDate);
            JSONObject stringsJson = loadLanguage(context, appLanguage);
// Use translation for "PROGRESS"
            String progressText = stringsJson.optString("Progress", "Progress").toUpperCase();
            views.setTextViewText(ViewIds.progressLabel, progressText);


            // These flags are stored as strings; anything other than "true" (ignoring case) parses
            // as false.
            boolean isSubscribed = Boolean.parseBoolean(prefs.getString("isSubscribed", "false"));
            boolean hideCompleted = Boolean.parseBoolean(prefs.getString("HIDE_ACTIVITY", "false"));
            String message = null;
            // If anything in the try below throws, these defaults stand, and the widget shows the
            // list with 0%.
            int visibilityMode = 0; // 1 = WELCOME, 2 = ALL DONE, 3 = NO ACTIVITY, 0 = SHOW LIST
            int completed = 0;
            int total = 0;

            try {
                // Load tasks, habits, recurring tasks
                // Only the kinds this widget shows, as its list factory loads them.
                JSONArray tasksArray = prefs.getBoolean("WIDGET_SHOW_TASKS_" + appWidgetId, true) ? new JSONArray(prefs.getString("TASKS", "[]")) : new JSONArray();
                JSONArray habitsArray = prefs.getBoolean("WIDGET_SHOW_HABITS_" + appWidgetId, true) ? new JSONArray(prefs.getString("HABITS", "[]")) : new JSONArray();
                JSONArray recurringTasksArray = prefs.getBoolean("WIDGET_SHOW_RECURRING_" + appWidgetId, true) ? new JSONArray(prefs.getString("RECURRINGTASK", "[]")) : new JSONArray();
                JSONArray categoryArray = new JSONArray(prefs.getString("CATEGORY", "[]"));
                JSONArray customOrder = new JSONArray(prefs.getString("ACTIVITY_CUSTOM_ORDER", "[]"));
                JSONObject sortingOption = new JSONObject(prefs.getString("ACTIVTY_SORTING_OPTIONS", "{}"));

                // Get current day info
                DateTimeFormatter currentDayFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
                // Today is passed to the filter as dd/MM/yyyy with English digits, independent of
                // the app language.
                String localDateStr = LocalDate.now().format(currentDayFormat);

                int currentDayOfWeek;
                try {
                    // DAY_OF_WEEK is stored as a string; a missing or non-numeric value becomes 0.
                    currentDayOfWeek = Integer.parseInt(prefs.getString("DAY_OF_WEEK", "0"));
                } catch (Exception e) {
                    currentDayOfWeek = 0;
                }

                // Returns filteredList, today's items, and completedKeys, a status per item id.
                JSONObject filteredResult = ActivityFilter.filterActivities(
                        habitsArray,
                        tasksArray,
                        recurringTasksArray,
                        localDateStr,
                        currentDayOfWeek,
                        null,
                        null,
                        sortingOption,
                        categoryArray,
                        stringsJson,
                        customOrder
                );

                JSONArray filteredList = filteredResult.getJSONArray("filteredList");
                JSONObject completedKeys = filteredResult.getJSONObject("completedKeys");
                total = filteredList.length();
                List<JSONObject> activityList = new ArrayList<>();

                // Compute progress and message
                if (isSubscribed) {
                    for (int i = 0; i < filteredList.length(); i++) {
                        JSONObject activity = filteredList.getJSONObject(i);
                        String id = activity.getString("id");
                        // Status 3 is what counts as completed here.
                        if (completedKeys.has(id) && completedKeys.getInt(id) == 3) {
                            completed++;
                        }

                        // Completed items are hidden only after being counted, so the percentage
                        // still covers the whole day.
                        if (hideCompleted && completedKeys.has(id) && completedKeys.getInt(id) == 3) {
                            continue;
                        }
                        activityList.add(activity);
                    }

                    // Order matters: hiding that removed every item means all done, while an empty
                    // filtered list means no activity whether or not hiding is on.
                    if (hideCompleted && activityList.size() == 0 && filteredList.length() > 0) {
                        visibilityMode = 2; // ALL DONE
                        message = stringsJson.optString("You've completed everything for today! \ud83c\udf89", "You've completed everything for today! \ud83c\udf89");
                    } else if (hideCompleted && filteredList.length() == 0) {
                        visibilityMode = 3; // NO ACTIVITY
                        message = stringsJson.optString("No activities found.", "No activities found.");
                    } else if (!hideCompleted && filteredList.length() == 0) {
                        visibilityMode = 3; // NO ACTIVITY
                        message = stringsJson.optString("No activities found.", "No activities found.");
                    } else {
                        visibilityMode = 0; // SHOW LIST
                    }
                } else {
                    visibilityMode = 1; // WELCOME
                    message = stringsJson.optString("SolriDex Pro", "SolriDex Pro");
                }
            } catch (Exception e) {
                Log.e("TodayWidget", "Error computing progress", e);
            }

// Update progress circle
            int percent = total > 0 ? Math.round(((float) completed / total) * 100) : 0;
            // Counted, not taken from the rounded percent: 199 of 200 rounds to 100 but is not done.
            boolean allDone = total > 0 && completed == total;
            String progressTextValue = allDone ? stringsJson.optString("All Done", "All Done") : percent + "%";
            views.setTextViewText(ViewIds.progressValue, progressTextValue);
            views.setTextColor(ViewIds.progressValue, allDone ? Color.parseColor("#34C759") : (isDark ? StatusColors.labelDark : StatusColors.labelLight));
            int circleBg = allDone ? DrawableIds.progressCircleDone : DrawableIds.progressCircleDefault;
            views.setInt(ViewIds.progressCircle, "setBackgroundResource", circleBg);

// Welcome or empty state
            if (visibilityMode == 1) { // WELCOME
                views.setViewVisibility(ViewIds.messageContainer, View.VISIBLE);
                views.setTextViewText(ViewIds.messageText, message);
                views.setViewVisibility(ViewIds.headerLayout, View.GONE);
                views.setViewVisibility(ViewIds.headerDivider, View.GONE);
                views.setViewVisibility(ViewIds.widgetList, View.GONE);
                views.setViewVisibility(ViewIds.listHeader, View.GONE);
            } else if (visibilityMode == 2) { // ALL DONE
                views.setViewVisibility(ViewIds.messageContainer, View.VISIBLE);
                views.setTextViewText(ViewIds.messageText, message);
                views.setViewVisibility(ViewIds.headerLayout, View.VISIBLE);
                views.setViewVisibility(ViewIds.headerDivider, View.VISIBLE);
                views.setViewVisibility(ViewIds.widgetList, View.GONE);
                views.setViewVisibility(ViewIds.listHeader, View.GONE);
                views.setViewVisibility(ViewIds.listContainer, View.GONE);
            } else if (visibilityMode == 3) { // NO ACTIVITY
                views.setViewVisibility(ViewIds.messageContainer, View.VISIBLE);
                views.setTextViewText(ViewIds.messageText, message);
                views.setViewVisibility(ViewIds.headerLayout, View.VISIBLE);
                views.setViewVisibility(ViewIds.headerDivider, View.VISIBLE);
                views.setViewVisibility(ViewIds.widgetList, View.GONE);
                views.setViewVisibility(ViewIds.listHeader, View.GONE);
                views.setViewVisibility(ViewIds.listContainer, View.GONE);
            } else { // SHOW LIST
                views.setViewVisibility(ViewIds.messageContainer, View.GONE);
                views.setViewVisibility(ViewIds.headerLayout, View.VISIBLE);
                views.setViewVisibility(ViewIds.headerDivider, View.VISIBLE);
                views.setViewVisibility(ViewIds.widgetList, View.VISIBLE);
                views.setViewVisibility(ViewIds.listHeader, View.VISIBLE);
                views.setViewVisibility(ViewIds.listContainer, View.VISIBLE);
            }

            // The views are pushed first, then the list data is marked stale so the factory
            // reloads it with the current toggles and statuses.
            appWidgetManager.updateAppWidget(appWidgetId, views);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, ViewIds.widgetList);
        }
    }

}
