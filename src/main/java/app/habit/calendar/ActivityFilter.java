package app.habit.calendar;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the activities due on one date for the Today widget and its list rows.
 */
public abstract class ActivityFilter {

    /**
     * Returns {"filteredList": [...], "completedKeys": {id: 3, ...}}. Habits and recurring tasks
     * are kept when not archived and due on the date by HabitStyles' calendar rule; tasks when
     * dated that day, or earlier with pendingTask set and no completedDate string (pushed forward
     * as in the app's task list). Each kept item gets its "type" ("habit", "task",
     * "recurring-task"). Ids listed in customOrder come first, in its order; the rest keep the
     * order habits, tasks, recurring tasks. completedKeys holds 3 for each item completed on the
     * date: tasks by "completed", the others when HabitStyles.getFilteredStyle gives "completed".
     * The two callers pass null for the two filters and nothing here reads sortingOptions,
     * categories or translations.
     */
    public static JSONObject filterActivities(JSONArray habits, JSONArray tasks, JSONArray recurringTasks, String date,
                                              int weekStartDay, Object filterA, Object filterB, JSONObject sortingOptions,
                                              JSONArray categories, JSONObject translations, JSONArray customOrder) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        JSONObject completedKeys = new JSONObject();
        addDue(habits, "habit", date, weekStartDay, items, completedKeys);

        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
        LocalDate day = LocalDate.parse(date, format);
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            String taskDate = task.optString("date", "");
            boolean pushedForward = task.optBoolean("pendingTask", false) && !(task.opt("completedDate") instanceof String)
                    && !taskDate.isEmpty() && LocalDate.parse(taskDate, format).isBefore(day);
            if (taskDate.equals(date) || pushedForward) {
                items.add(task.put("type", "task"));
                if (task.optBoolean("completed", false)) completedKeys.put(task.getString("id"), 3);
            }
        }
        addDue(recurringTasks, "recurring-task", date, weekStartDay, items, completedKeys);

        Map<String, Integer> order = new HashMap<>();
        for (int i = 0; i < customOrder.length(); i++) order.putIfAbsent(customOrder.optString(i), i);
        items.sort(Comparator.comparingInt(item -> order.getOrDefault(item.optString("id"), Integer.MAX_VALUE)));

        return new JSONObject().put("filteredList", new JSONArray(items)).put("completedKeys", completedKeys);
    }

    private static void addDue(JSONArray source, String type, String date, int weekStartDay,
                               List<JSONObject> items, JSONObject completedKeys) throws JSONException {
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            if (item.optBoolean("isArchived", false) || !HabitStyles.verifyHabitForCalendar(item, date, date)) continue;
            items.add(item.put("type", type));
            if ("completed".equals(HabitStyles.getFilteredStyle(item, date, date, weekStartDay))) {
                completedKeys.put(item.getString("id"), 3);
            }
        }
    }
}
