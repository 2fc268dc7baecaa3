package com.solridex.habit.tracker;

import app.habit.calendar.DrawableIds;
import app.habit.calendar.HabitCompletion;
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
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrinkWaterWidgetProvider extends AppWidgetProvider {

    /**
     * The gray shared by the four stat labels in both themes.
     */
    private static final int grayColor = Color.parseColor("#8E8E93");

    /**
     * Maps a habit's progressType to the actionType value of the deep link. Type 0 is handled
     * inline in onReceive and never reaches here; any other unlisted type gives an empty string.
     */
    private String getActionName(int actionType) {
        switch (actionType) {
            case 1: return "done_integer";
            case 2: return "done_habit";
            case 3: return "done_habit_timer";
            case 4: return "done_habit_stopwatch";
            default: return "";
        }
    }

    /**
     * Every message path calls this, leaving only messageText visible; it also hides the footer
     * and the empty-list view.
     */
    private static void hideContent(RemoteViews views) {
        views.setViewVisibility(ViewIds.widgetHeader, View.GONE);
        views.setViewVisibility(ViewIds.progressBar, View.GONE);
        views.setViewVisibility(ViewIds.dayList, View.GONE);
        views.setViewVisibility(ViewIds.widgetStats, View.GONE);
        views.setViewVisibility(ViewIds.dayListEmpty, View.GONE);
        views.setViewVisibility(ViewIds.widgetFooter, View.GONE);
    }

    /**
     * Builds the path from the lowercased code as assets/lang/<code>.json. Any read or parse
     * failure is printed and gives an empty object, so every optString call falls back to its
     * default text.
     */
    public static org.json.JSONObject loadLanguage(Context context, String code) {
        try {
            InputStream is = context.getAssets().open("lang/" + code.toLowerCase() + ".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            return new org.json.JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
            return new org.json.JSONObject();
        }
    }

    /**
     * Undoes hideContent for four sections only; the footer and empty view keep their layout
     * state. Once setEmptyView is set, the list decides when the empty view shows.
     */
    private static void showContent(RemoteViews views) {
        views.setViewVisibility(ViewIds.widgetHeader, View.VISIBLE);
        views.setViewVisibility(ViewIds.progressBar, View.VISIBLE);
        views.setViewVisibility(ViewIds.dayList, View.VISIBLE);
        views.setViewVisibility(ViewIds.widgetStats, View.VISIBLE);
    }

    /**
     * Builds a fresh RemoteViews on every call, so each visible property must be set again here.
     * The checks run in order: subscription first, then whether a habit was chosen for this widget
     * id, then the habit lookup. Each failing check pushes a message layout and returns early.
     */
    public static void updateWidget(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), ResourceIds.drink_water_widget);

        android.content.SharedPreferences prefs = ctx.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
        String mode = prefs.getString("mode", "dark");
        boolean isDarkMode = mode.equals("dark");
        
        int background = isDarkMode ? DrawableIds.widgetBackgroundDark : DrawableIds.widgetBackgroundLight;
        int textColor = StatusColors.labelColor(isDarkMode);
        
        int badgeDrawable = isDarkMode ? DrawableIds.badgeBackgroundDark : DrawableIds.badgeBackgroundLight;
        int badgeTextColor = isDarkMode ? StatusColors.greenBright : StatusColors.greenDark;

        views.setInt(ViewIds.widgetRoot, "setBackgroundResource", background);

        String isSubStr = prefs.getString("isSubscribed", "false");
        // parseBoolean is true only for "true" in any letter case, so any other stored text counts
        // as not subscribed.
        boolean isSub = Boolean.parseBoolean(isSubStr);
        String habitId = prefs.getString("WIDGET_HABIT_ID_" + appWidgetId, null);
        String habitsJson = prefs.getString("HABITS", "[]");
        
        String rawLang = prefs.getString("lang", "en");
        org.json.JSONObject lang = loadLanguage(ctx, rawLang);
        // Non-subscribers see only the Pro message, even when a habit is selected.
        if (!isSub) {
            views.setViewVisibility(ViewIds.messageText, View.VISIBLE);
            views.setTextColor(ViewIds.messageText, textColor);
            views.setTextViewText(ViewIds.messageText, lang.optString("SolriDex Pro", "SolriDex Pro"));
            hideContent(views);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }

        if (habitId == null) {
            views.setViewVisibility(ViewIds.messageText, View.VISIBLE);
            views.setTextColor(ViewIds.messageText, textColor);
            views.setTextViewText(ViewIds.messageText, lang.optString("No active habit selected.", "No active habit selected."));
            hideContent(views);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }

        views.setViewVisibility(ViewIds.messageText, View.GONE);
        showContent(views);

        // DAY_OF_WEEK is stored as text; a missing or non-numeric value leaves 0, which is then
        // passed to getCompletion.
        int weekStartDay = 0;
        try {
            weekStartDay = Integer.parseInt(prefs.getString("DAY_OF_WEEK", "0"));
        } catch (Exception ignored) {}

        boolean found = false;

        try {
            JSONArray array = new JSONArray(habitsJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject h = array.getJSONObject(i);
                // Archived habits are skipped, so a selected habit that is later archived falls
                // through to the not-found message.
                if (h.optBoolean("isArchived", false)) continue;
                String id = h.optString("id");
                if (habitId.equals(id)) {
                    String name = h.optString("name", "Habit");

                    // The casts below rely on the map holding these keys with these types. A
                    // missing or wrong-typed entry throws inside the try and is caught below.
                    Map<String, Object> completionData = HabitCompletion.getCompletion(h, weekStartDay);
                    List<String> completed = (List<String>) completionData.get("completed");
                    List<String> failed = (List<String>) completionData.get("failed");
                    List<String> skipped = (List<String>) completionData.get("skipped");
                    int count = (int) completionData.get("count");
                    boolean currentPeriod = (boolean) completionData.get("isCurrent");
                    Map<String, Map<String, Integer>> periods = (Map<String, Map<String, Integer>>) completionData.get("periods");

                    String dayType = h.optString("dayType", "");
                    int repeatDays = h.optInt("repeatDays", 0);

                    double progress = 0;
                    boolean isDaysPerPeriod = "some_days_per_period".equals(dayType);
                    // For days-per-period habits, each period's completed and total day counts are
                    // capped at repeatDays, and periods with a zero count are skipped. Example
                    // with repeatDays 3: periods {completed 4, count 7} and {completed 1, count 7}
                    // give (3+1)/(3+3) ≈ 0.667, shown as 67.
                    if (isDaysPerPeriod) {
                        int totalDaysSum = 0;
                        int completionsSum = 0;
                        for (Map.Entry<String, Map<String, Integer>> p : periods.entrySet()) {
                            Map<String, Integer> pData = p.getValue();
                            int c = pData.getOrDefault("completed", 0);
                            int total = pData.getOrDefault("count", 0);
                            if (total > 0) {
                                int completedCapped = Math.min(c, repeatDays);
                                int totalCapped = Math.min(total, repeatDays);
                                completionsSum += completedCapped;
                                totalDaysSum += totalCapped;
                            }
                        }
                        if (totalDaysSum > 0) progress = (double) completionsSum / totalDaysSum;
                    } else {
                        // For other habits the current period is left out of the denominator when
                        // isCurrent is set. For example, count 10, current true and 6 completed
                        // gives 6/9 ≈ 0.667. A denominator of zero or less leaves progress at 0.
                        int denom = count - (currentPeriod ? 1 : 0);
                        if (denom > 0) {
                            progress = (double) completed.size() / denom;
                        }
                    }
                    // A NaN progress becomes 0; otherwise it is rounded to a whole percent, so
                    // 0.666 gives 67.
                    double totalRate = Double.isNaN(progress) ? 0 : Math.round(progress * 100.0);
                    int totalRecords = completed.size() + failed.size() + skipped.size();

                    views.setTextViewText(ViewIds.habitName, name);
                    views.setTextColor(ViewIds.habitName, textColor);
                    views.setTextViewText(ViewIds.rateBadge, String.valueOf((int) totalRate));
                    views.setTextColor(ViewIds.rateBadge, badgeTextColor);
                    views.setInt(ViewIds.rateBadge, "setBackgroundResource", badgeDrawable);

                    String successLabel = lang.optString("Success", "Success");
                    views.setTextViewText(ViewIds.successLabel, successLabel);
                    views.setTextColor(ViewIds.successLabel, grayColor);
                    String failedLabel = lang.optString("FAILED", "Failed");
                    // Rewrites the translated label with only its first letter capitalized, so
                    // "FAILED" becomes "Failed".
                    failedLabel = failedLabel.substring(0, 1).toUpperCase() + failedLabel.substring(1).toLowerCase();
                    views.setTextViewText(ViewIds.failedLabel, failedLabel);
                    views.setTextColor(ViewIds.failedLabel, grayColor);
                    String skippedLabel = lang.optString("SKIPPED", "Skipped");
                    skippedLabel = skippedLabel.substring(0, 1).toUpperCase() + skippedLabel.substring(1).toLowerCase();
                    views.setTextViewText(ViewIds.skippedLabel, skippedLabel);
                    views.setTextColor(ViewIds.skippedLabel, grayColor);
                    String totalLabel = lang.optString("TOTAL", "Total");
                    totalLabel = totalLabel.substring(0, 1).toUpperCase() + totalLabel.substring(1).toLowerCase();
                    views.setTextViewText(ViewIds.totalLabel, totalLabel);
                    views.setTextColor(ViewIds.totalLabel, grayColor);

                    String daysWord = lang.optString("Days", "Days");
                    String dayWord = lang.optString("Day", "Day");
 
                    // The singular word is used only for exactly 1, so 0 and 2 both read "Days".
                    views.setTextViewText(ViewIds.successValue, completed.size() + " " + (completed.size() != 1 ? daysWord : dayWord));
                    views.setTextViewText(ViewIds.failedValue, failed.size() + " " + (failed.size() != 1 ? daysWord : dayWord));
                    views.setTextViewText(ViewIds.skippedValue, skipped.size() + " " + (skipped.size() != 1 ? daysWord : dayWord));
                    views.setTextViewText(ViewIds.totalValue, totalRecords + " " + (totalRecords == 1 ? dayWord : daysWord));
                    
                    views.setTextColor(ViewIds.successValue, textColor);
                    views.setTextColor(ViewIds.failedValue, textColor);
                    views.setTextColor(ViewIds.skippedValue, textColor);
                    views.setTextColor(ViewIds.totalValue, textColor);

                    // The bar runs from 0 to 100, using the same rounded rate as the badge.
                    views.setProgressBar(ViewIds.progressBar, 100, (int)totalRate, false);

                    found = true;
                    break;
                }
            }

            // No non-archived habit has the selected id, so the message is shown and the method
            // returns before binding the list.
            if (!found) {
                views.setViewVisibility(ViewIds.messageText, View.VISIBLE);
                views.setTextColor(ViewIds.messageText, textColor);
                views.setTextViewText(ViewIds.messageText, lang.optString("No active habit selected.", "No active habit selected."));
                hideContent(views);
                appWidgetManager.updateAppWidget(appWidgetId, views);
                return;
            }
        } catch (Exception ex) {
            // After this error the method still binds the list and pushes whatever views were
            // already set.
            Log.e("DrinkWaterWidget", "Error parsing habit", ex);
        }

        Intent svc = new Intent(ctx, DrinkWaterRemoteViewsService.class);
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Appending the current time to the intent's own URI gives it unique data. The system then
        // treats it as a new adapter intent, rather than reusing a cached one, and the list
        // reloads on each update.
        svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME) + "#" + System.currentTimeMillis()));

        views.setRemoteAdapter(ViewIds.dayList, svc);
        views.setEmptyView(ViewIds.dayList, ViewIds.dayListEmpty);

        Intent clickIntent = new Intent(ctx, DrinkWaterWidgetProvider.class);
        clickIntent.setAction("com.solridex.CLICK_DRINK_DAY");
        // One template with request code 0 serves every instance; onReceive expects habit_id, day
        // and clickable from each row's fill-in intent. On API 31 and up, FLAG_MUTABLE is needed
        // so those fill-in extras can be merged.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(ctx, 0, clickIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        views.setPendingIntentTemplate(ViewIds.dayList, clickPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The base class handles the standard widget actions, including calling onUpdate; the
        // custom actions below are checked afterwards.
        super.onReceive(ctx, intent);
        String action = intent.getAction();
        if ("com.solridex.CLICK_DRINK_DAY".equals(action)) {
            String habitId = intent.getStringExtra("habit_id");
            String dateStr = intent.getStringExtra("day");
            boolean clickable = intent.getBooleanExtra("clickable", false);
            // clickable defaults to false, so a row whose fill-in intent lacks the flag does
            // nothing.
            if (clickable && habitId != null && dateStr != null) {
                try {
                    android.content.SharedPreferences prefs = ctx.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
                    String habitsJson = prefs.getString("HABITS", "[]");
                    JSONArray array = new JSONArray(habitsJson);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        if (obj.optBoolean("isArchived", false)) continue;
                        if (habitId.equals(obj.optString("id"))) {
                            int progressType = obj.optInt("progressType", 0);
                            // For progressType 0 the day's value cycles: absent becomes 0, 0
                            // becomes 1, and 1 is removed. Any other stored value is left as it is
                            // but still written back.
                            if (progressType == 0) {
                                JSONObject userActivity = obj.optJSONObject("userActivity");
                                if (userActivity == null) userActivity = new JSONObject();
                                if (userActivity.has(dateStr)) {
                                    int val = userActivity.getInt(dateStr);
                                    if (val == 0) userActivity.put(dateStr, 1);
                                    else if (val == 1) userActivity.remove(dateStr);
                                } else {
                                    userActivity.put(dateStr, 0);
                                }
                                obj.put("userActivity", userActivity);
                                // Replaces the entry at the same index, and the whole array is
                                // then saved back as HABITS.
                                array.put(i, obj);
                                ctx.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE).edit().putString("HABITS", array.toString()).apply();

                                WidgetBroadcaster.sendWidgetUpdates(ctx);
                                
                                // Each instance of this provider gets a data-changed call for its
                                // day list, so the list items reload without a full redraw.
                                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
                                int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(ctx, DrinkWaterWidgetProvider.class));
                                for (int id : ids) {
                                    appWidgetManager.notifyAppWidgetViewDataChanged(id, ViewIds.dayList);
                                }
                            } else {
                                // Other progress types open the app through a deep link carrying
                                // the habit id, date and action name. NEW_TASK is needed because
                                // the start comes from a broadcast receiver, not an activity.
                                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                                String url = "solridex://widgetAction?id=" + habitId + "&date=" + dateStr + "&actionType=" + getActionName(progressType);
                                launchIntent.setData(Uri.parse(url));
                                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ctx.startActivity(launchIntent);
                            }
                            // Only the first matching habit is handled.
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e("DrinkWidget", "Error handling click", e);
                }
            }
        } else if ("com.solridex.UPDATE_DRINK_WIDGETS".equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
            ComponentName thisWidget = new ComponentName(ctx, DrinkWaterWidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            // Redraws every placed instance of this provider.
            for (int appWidgetId : appWidgetIds) updateWidget(ctx, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The host's update request goes through the same updateWidget path used after
        // configuration.
        for (int appWidgetId : appWidgetIds) updateWidget(context, appWidgetManager, appWidgetId);
    }
}
