/*
 * Supplies the rows of a collection widget that lists the day's habits, tasks and recurring tasks.
 * onDataSetChanged reads JSON from the "group.habit.tracker" shared preferences and runs it
 * through ActivityFilter.filterActivities. It keeps the resulting rows in tasks, along with an
 * emptyState code. getCount and getViewAt serve rows only from that list, so nothing appears until
 * a refresh has run. The categories and translations loaded during the refresh are reused by
 * getViewAt for tints and labels. getViewAt also rereads the light or dark mode and builds each
 * row's colors, type chip, status badge, progress chip and click fill-in intent.
 */
package app.habit.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    private final int appWidgetId;
    /**
     * Rows that survive filtering; only onDataSetChanged fills this list, and only for subscribed
     * users.
     */
    private final List<JSONObject> tasks = new ArrayList<>();

    private String mode = "dark";
    private boolean isDarkMode = true;
    private JSONArray categories = new JSONArray();
    private JSONObject translations = new JSONObject();
    /**
     * 0 means rows are shown, 1 means not subscribed, 2 means every row was hidden as completed,
     * and 3 means the filter returned nothing. Any nonzero value makes getCount return 0 and
     * getViewAt return null.
     */
    private int emptyState = 0;
    /**
     * Text paired with emptyState; it is set wherever a nonzero state is chosen and reset to null
     * on each refresh.
     */
    private String emptyMessage = null;

    public TaskWidgetFactory(Context context, Intent intent) {
        this.context = context;
        // Keys the per-widget preference lookups; without the extra, the keys are built from
        // INVALID_APPWIDGET_ID.
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * Reads the whole asset lang/<lang lowercased>.json, so "EN" opens lang/en.json. Any failure,
     * such as a missing file or malformed JSON, returns an empty object. getViewAt then falls back
     * to the English keys through the optString default.
     */
    public JSONObject loadTranslations(String lang) {
        JSONObject json = new JSONObject();
        try {
            AssetManager am = context.getAssets();
            InputStream is = am.open("lang/" + lang.toLowerCase() + ".json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            json = new JSONObject(new String(buffer, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * No setup is needed because every field is filled on demand by onDataSetChanged.
     */
    @Override
    public void onCreate() {
    }

    /**
     * Rebuilds tasks and emptyState from the stored preferences; the host calls this before asking
     * for counts or rows.
     */
    @Override
    public void onDataSetChanged() {
        // Resetting first means a parse failure below leaves zero rows with emptyState 0, not
        // stale rows from the last refresh.
        tasks.clear();
        emptyState = 0;
        emptyMessage = null;

        SharedPreferences prefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);

        // Read per-widget filter preferences.
        boolean showTasks = prefs.getBoolean("WIDGET_SHOW_TASKS_" + appWidgetId, true);
        boolean showHabits = prefs.getBoolean("WIDGET_SHOW_HABITS_" + appWidgetId, true);
        boolean showRecurringTasks = prefs.getBoolean("WIDGET_SHOW_RECURRING_" + appWidgetId, true);

        // Any mode other than exactly "dark" gives the light styling.
        mode = prefs.getString("mode", "dark");
        isDarkMode = mode.equals("dark");

        try {
            // A widget flag set to false replaces that source with an empty array, so its items
            // never reach the filter; each flag defaults to true.
            final JSONArray sourceTasks = showTasks ? new JSONArray(prefs.getString("TASKS", "[]")) : new JSONArray();
            final JSONArray sourceHabits = showHabits ? new JSONArray(prefs.getString("HABITS", "[]")) : new JSONArray();
            final JSONArray sourceRecurring = showRecurringTasks ? new JSONArray(prefs.getString("RECURRINGTASK", "[]")) : new JSONArray();
            categories = new JSONArray(prefs.getString("CATEGORY", "[]"));
            translations = loadTranslations(prefs.getString("lang", "en"));

            JSONArray customOrder = new JSONArray(prefs.getString("ACTIVITY_CUSTOM_ORDER", "[]"));
            JSONObject sortingOptions = new JSONObject(prefs.getString("ACTIVTY_SORTING_OPTIONS", "{}"));
            boolean hideActivity = Boolean.parseBoolean(prefs.getString("HIDE_ACTIVITY", "false"));
            boolean isSubscribed = Boolean.parseBoolean(prefs.getString("isSubscribed", "false"));

            DateTimeFormatter dataFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
            // The pattern gives a two-digit day, a two-digit month and a four-digit year joined by
            // slashes, matching the keys the filter and buildProgressText look up.
            String currentDate = LocalDate.now().format(dataFormat);

            int dayOfWeek = 0;
            try {
                // A missing or non-numeric DAY_OF_WEEK leaves 0.
                dayOfWeek = Integer.parseInt(prefs.getString("DAY_OF_WEEK", "0"));
            } catch (Exception ignored) {
            }

            // getJSONArray and getJSONObject throw if the result lacks filteredList or
            // completedKeys; the outer catch then leaves tasks empty.
            JSONObject filterResult = ActivityFilter.filterActivities(sourceHabits, sourceTasks, sourceRecurring, currentDate, dayOfWeek, null, null, sortingOptions, categories, translations, customOrder);
            JSONArray filteredArray = filterResult.getJSONArray("filteredList");
            JSONObject completedKeys = filterResult.getJSONObject("completedKeys");

            // Non-subscribers get an empty list
            if (!isSubscribed) {
                // Filtering still ran, but no rows are added, so the widget gets zero items.
                emptyState = 1;
                emptyMessage = "SolriDex Pro";
            } else {
                // Skip completed activities when hideActivity is on
                for (int i = 0; i < filteredArray.length(); i++) {
                    // getString throws for an activity without an id, which ends the loop and
                    // leaves the rows added so far.
                    JSONObject activity = filteredArray.getJSONObject(i);
                    String activityId = activity.getString("id");

                    // Only completed-key status 3 is dropped; any other status keeps the row
                    // visible.
                    if (hideActivity && completedKeys.has(activityId)) {
                        int status = completedKeys.getInt(activityId);
                        if (status == 3) continue;
                    }
                    tasks.add(activity);
                }

                // Determine empty state (only for subscribed users)
                if (isSubscribed && hideActivity && tasks.size() == 0 && filteredArray.length() > 0) {
                    // Example: hideActivity is on and the filter returns four activities, all with
                    // status 3, so tasks ends empty and the state is 2. If any row survives, the
                    // state stays 0.
                    emptyState = 2;
                    emptyMessage = "You've completed everything for today! 🎉";
                } else if (isSubscribed && hideActivity && filteredArray.length() == 0) {
                    // An empty filter result gives state 3 whether hideActivity is on or off.
                    emptyState = 3;
                    emptyMessage = "No activities found.";
                } else if (isSubscribed && !hideActivity && filteredArray.length() == 0) {
                    emptyState = 3;
                    emptyMessage = "No activities found.";
                }
            }
        } catch (Exception e) {
            // Malformed preference JSON ends up here: it is logged and the refresh keeps whatever
            // rows were added before the failure.
            e.printStackTrace();
            Log.e("WidgetFactory", "Error filtering habits: " + e.getMessage());
        }
    }

    /**
     * Returns "done/total" text, or null when no progress applies. For a task, the length of
     * values is shown over the length of checkList: 2 values and 5 checklist entries give "2/5". A
     * task with no checkList or an empty one gives null. For other types, progressType 1 shows
     * today's count from userActivity over goal plus the unit: 3, 8 and "glasses" give "3/8
     * glasses". progressType 2 shows the length of today's userActivity array over the checklist
     * length. Any other progressType gives null.
     */
    private String buildProgressText(JSONObject item, String type, String currentDate) {
        try {
            int progressType = item.optInt("progressType", 0);
            if (type.equals("task")) {
                JSONArray checkList = item.optJSONArray("checkList");
                JSONArray values = item.optJSONArray("values");
                if (checkList != null && checkList.length() > 0) {
                    int done = (values != null) ? values.length() : 0;
                    return done + "/" + checkList.length();
                }
            } else {
                JSONObject userActivity = item.optJSONObject("userActivity");
                if (progressType == 1) {
                    int goal = item.optInt("goal", 0);
                    String unit = item.optString("unit", "");
                    // A date key holding a non-numeric value counts as 0 through optInt.
                    int done = (userActivity != null && userActivity.has(currentDate)) ? userActivity.optInt(currentDate, 0) : 0;
                    return done + "/" + goal + (unit.isEmpty() ? "" : " " + unit);
                } else if (progressType == 2) {
                    JSONArray checkList = item.optJSONArray("checkList");
                    if (checkList != null && checkList.length() > 0) {
                        int complete = 0;
                        if (userActivity != null && userActivity.has(currentDate)) {
                            JSONArray vals = userActivity.optJSONArray(currentDate);
                            if (vals != null) complete = vals.length();
                        }
                        return complete + "/" + checkList.length();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps a status string to the light or dark badge drawable. Each blur variant shares its plain
     * drawable, and an unknown or empty status falls back to the current style.
     */
    private int statusBackground(String status, boolean isDark) {
        switch (status) {
            case "completed":
                return isDark ? DrawableIds.status_completed_bg_dark : DrawableIds.status_completed_bg;
            case "pending":
            case "pending_blur":
                return isDark ? DrawableIds.status_pending_bg_dark : DrawableIds.status_pending_bg;
            case "failed":
            case "failed_blur":
                return isDark ? DrawableIds.status_failed_bg_dark : DrawableIds.status_failed_bg;
            case "current":
            case "current_blur":
                return isDark ? DrawableIds.status_current_bg_dark : DrawableIds.status_current_bg;
            default:
                return isDark ? DrawableIds.status_current_bg_dark : DrawableIds.status_current_bg;
        }
    }

    /**
     * Returns 0 for current, current_blur and anything unlisted; getViewAt hides the icon on 0.
     * "completed" is matched only exactly, so a "completed_blur" value gets no icon.
     */
    private int statusIcon(String status) {
        switch (status) {
            case "completed":
                return DrawableIds.round_checkmark_small;
            case "failed":
            case "failed_blur":
                return DrawableIds.close_small;
            case "pending":
            case "pending_blur":
                return DrawableIds.schedule_small;
            default:
                return 0;
        }
    }

    @Override
    public void onDestroy() {
        // Drops the rows when the host releases the factory.
        tasks.clear();
    }

    @Override
    public int getCount() {
        // Any empty state reports zero rows, so getViewAt is not reached for the stale list.
        if (emptyState != 0) return 0;
        return tasks.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        if (emptyState != 0) return null;

        // Guards against a position the host still holds after a refresh shortened the list.
        if (position < 0 || position >= tasks.size()) return null;

        JSONObject task = tasks.get(position);
        RemoteViews row = new RemoteViews(context.getPackageName(), ResourceIds.layoutTaskItem);

        try {
            SharedPreferences prefs = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE);
            // Reread for every row, so a theme switch applies to rows built after it even before
            // the next refresh.
            mode = prefs.getString("mode", "dark");
            isDarkMode = mode.equals("dark");

            String name = task.optString("name", "");
            String id = task.optString("id", "");
            String type = task.optString("type", "");
            String categoryId = task.optString("categoryId", "");

            // Card background
            int cardBg = isDarkMode ? DrawableIds.item_bg_dark : DrawableIds.item_bg;
            row.setInt(ViewIds.widgetActivityView, "setBackgroundResource", cardBg);

            // Title
            String taskName = name.isEmpty() ? "" : (name.substring(0, 1).toUpperCase() + name.substring(1));
            // Uppercases only the first character; an empty name stays empty.
            row.setTextViewText(ViewIds.taskText, taskName);
            row.setTextColor(ViewIds.taskText, StatusColors.labelColor(isDarkMode));

            // Category color
            String tintColor = "#007AFF";
            // The first category whose id matches wins. The default tint stays when none matches,
            // when the category has no color, or when ColorParser.normalizeColor returns null.
            for (int j = 0; j < categories.length(); j++) {
                JSONObject category = categories.getJSONObject(j);
                if (categoryId.equals(category.optString("id"))) {
                    String colorStr = category.optString("color", null);
                    if (colorStr != null) {
                        String normalizedColor = ColorParser.normalizeColor(colorStr);
                        if (normalizedColor != null) tintColor = normalizedColor;
                    }
                    break;
                }
            }
            // Color.parseColor throws on a string it cannot read; the catch then returns the row
            // partly configured.
            row.setInt(ViewIds.primary_color_view, "setBackgroundColor", Color.parseColor(tintColor));

            // Type chip
            String typeKey = type.equals("habit") ? "Habit" : (type.equals("task") ? "Task" : "Periodic task");
            // Any type besides "habit" and "task" is labelled as a periodic task. The label is
            // looked up by its English key and falls back to the key itself.
            String typeLabel = translations.optString(typeKey, typeKey);
            row.setTextViewText(ViewIds.activity_type, typeLabel);
            row.setTextColor(ViewIds.activity_type, Color.parseColor(tintColor));
            int chipBg = isDarkMode ? DrawableIds.cetegory_name_bg_dark : DrawableIds.cetegory_name_bg;
            row.setInt(ViewIds.activity_type, "setBackgroundResource", chipBg);

            // Status
            DateTimeFormatter dataFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
            // Recomputed per row, so rows built after midnight use the new day even without a
            // refresh.
            String currentDate = LocalDate.now().format(dataFormat);

            int dayOfWeek = 0;
            try {
                dayOfWeek = Integer.parseInt(prefs.getString("DAY_OF_WEEK", "0"));
            } catch (Exception ignored) {
            }

            String status;
            // For a task, the completed flag wins; otherwise any recorded values mean pending, and
            // nothing recorded means current. Other types are styled by
            // HabitStyles.getFilteredStyle, with today given as both dates.
            if (type.equals("task")) {
                boolean completed = task.optBoolean("completed", false);
                JSONArray checkArr = task.optJSONArray("values");
                if (completed) {
                    status = "completed";
                } else if (checkArr != null && checkArr.length() > 0) {
                    status = "pending";
                } else {
                    status = "current";
                }
            } else {
                status = HabitStyles.getFilteredStyle(task, currentDate, currentDate, dayOfWeek);
            }

            // A null status is treated as empty, which gives the current background and no icon.
            int statusBg = statusBackground(status != null ? status : "", isDarkMode);
            row.setInt(ViewIds.status, "setBackgroundResource", statusBg);

            int iconRes = statusIcon(status != null ? status : "");
            if (iconRes != 0) {
                row.setViewVisibility(ViewIds.status_icon, View.VISIBLE);
                row.setImageViewResource(ViewIds.status_icon, iconRes);
                int iconTint = StatusColors.statusColor(status != null ? status : "", isDarkMode);
                row.setInt(ViewIds.status_icon, "setColorFilter", iconTint);
            } else {
                row.setViewVisibility(ViewIds.status_icon, View.GONE);
            }

            // Progress
            String progressText = buildProgressText(task, type, currentDate);
            // The chip reuses the type chip's background and the category tint, and it is hidden
            // when there is no progress text.
            if (progressText != null && !progressText.isEmpty()) {
                row.setViewVisibility(ViewIds.progress, View.VISIBLE);
                row.setTextViewText(ViewIds.progress, progressText);
                row.setTextColor(ViewIds.progress, Color.parseColor(tintColor));
                row.setInt(ViewIds.progress, "setBackgroundResource", chipBg);
            } else {
                row.setViewVisibility(ViewIds.progress, View.GONE);
            }

            // Fill-in intent so the parent template click fires with these extras
            Intent fillIn = new Intent();
            // On a tap, these extras are merged into the pending intent template the collection
            // view holds, telling the receiver which item, day and type was tapped.
            fillIn.putExtra("id", id);
            fillIn.putExtra("date", currentDate);
            fillIn.putExtra("type", type);
            row.setOnClickFillInIntent(ViewIds.widgetActivityView, fillIn);

        } catch (Exception e) {
            // An exception while building a row still returns the partly filled row, not null.
            e.printStackTrace();
        }

        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Shown while a real row is built: the same layout with blank text and no status icon.
        RemoteViews loading = new RemoteViews(context.getPackageName(), ResourceIds.layoutTaskItem);
        loading.setTextViewText(ViewIds.taskText, "");
        loading.setViewVisibility(ViewIds.status_icon, View.GONE);
        return loading;
    }

    @Override
    public int getViewTypeCount() {
        // One row layout for every position, so the host keeps a single view type.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The id string's hashCode is the item id; an out-of-range position gives 0. Distinct ids
        // whose hashes collide, or duplicate ids, share an item id, which hasStableIds relies on
        // being unique.
        if (position < 0 || position >= tasks.size()) return 0;
        JSONObject task = tasks.get(position);
        return task.optString("id", "").hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
