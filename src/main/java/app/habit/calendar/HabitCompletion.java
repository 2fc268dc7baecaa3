/*
 * Derives a habit's completion history by walking each calendar day from its start date up to the
 * earlier of its end date and today, deciding from the habit's dayType whether that day is a
 * target day, and sorting target days into completed, failed and skipped lists.
 * calculateCompletion drives the walk. recordDayCompletion classifies one day against the habit's
 * userActivity according to progressType, and recordPeriodCompletion first groups days into week,
 * month or year buckets for some_days_per_period habits. All of them update one shared
 * CompletionResult, which calculateCompletion finally copies field by field into a plain map.
 * Dates pass between methods as dd/MM/yyyy strings and are parsed again where needed.
 */
package app.habit.calendar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Utility class for calculating habit completion data.
 */
public abstract class HabitCompletion {

    /**
     * FrequencyType options
     */
    public static final List<String> FREQUENCY_TYPES = Arrays.asList(
        "hourly",
        "every_day",
        "some_days_of_the_week",
        "specific_days_of_the_month",
        "repeat",
        "some_days_per_period",
        "specific_days_of_the_year"
    );

    /**
     * Helper class for completion data
     */
    public static class CompletionResult {
        /**
         * Target days as dd/MM/yyyy strings, appended in ascending date order because
         * calculateCompletion walks forward one day at a time; each call of recordDayCompletion
         * adds a day to at most one of these three lists.
         */
        public List<String> completed = new ArrayList<>();
        public List<String> failed = new ArrayList<>();
        public List<String> skipped = new ArrayList<>();
        /**
         * Target days up to and including today. Today is counted even while it is still open,
         * unlike the per-period count, which is decremented again for an open today.
         */
        public int count = 0;
        /**
         * True when today is a target day left neither completed nor failed; such a day is added
         * to none of the three lists.
         */
        public boolean isCurrent = false;
        // For some_days_per_period: map from period key to {completed, count}
        public Map<String, Map<String, Integer>> periods = new HashMap<>();
    }

    /**
     * List of week days options
     */
    public static final List<String> WEEKDAYS = Arrays.asList(
        "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"
    );

    /**
     * Goal condition options
     */
    public static final List<String> GOAL_CONDITIONS = Arrays.asList(
        "at_least", "less_than", "exactly"
    );

    /**
     * Calculate completion data for a habit.
     * @param habit The habit object (must contain 'startDate' in dd/MM/yyyy format)
     * @param firstWeekDay The first day of the week (0 = Sunday, 1 = Monday, ..., 6 = Saturday)
     * @return Map<String, Object> with completed, failed, skipped, count, isCurrent, periods, updated
    */
    public static Map<String, Object> calculateCompletion(JSONObject habit, int firstWeekDay) {
    // The same pattern is used for parsing and formatting, so every date string produced here can
    // be parsed again by the helpers, which build the same pattern.
    java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
    // Read once, so every walked day is compared against the same today even if the walk spans
    // midnight.
    java.time.LocalDate today = java.time.LocalDate.now();
    String todayStr = today.format(formatter);
    CompletionResult result = new CompletionResult();
    // Lookup sets filled only for the two dayTypes that use them; the values are always true and
    // only key presence is tested.
    Map<String, Boolean> selectedWeekDays = new HashMap<>();
    Map<String, Boolean> selectedMonthDays = new HashMap<>();
    String dayTypeId = habit.optString("dayType", "");
    try {
        // The index lookups tie this code to the order of FREQUENCY_TYPES: reordering that list
        // would change which dayType each check matches.
        if (dayTypeId.equals(FREQUENCY_TYPES.get(2))) { // some_days_of_the_week
            org.json.JSONArray selected = habit.optJSONArray("selectedWeekDays");
            if (selected != null) {
                for (int i = 0; i < selected.length(); i++) {
                    // Names must match the lowercase English entries of WEEKDAYS exactly, because
                    // each walked day is looked up by that name.
                    selectedWeekDays.put(selected.getString(i), true);
                }
            }
        } else if (dayTypeId.equals(FREQUENCY_TYPES.get(3))) { // specific_days_of_the_month
            org.json.JSONArray selected = habit.optJSONArray("selectedMonthDays");
            if (selected != null) {
                for (int i = 0; i < selected.length(); i++) {
                    // Keyed by the decimal string of the day number, so it matches
                    // String.valueOf(getDayOfMonth()) during the walk; a selected 31 simply never
                    // matches in shorter months.
                    selectedMonthDays.put(String.valueOf(selected.getInt(i)), true);
                }
            }
        }
        String startDateStr = habit.optString("startDate", "");
        // A habit without a start date yields an empty map, without the updated flag or any of the
        // usual keys.
        if (startDateStr.isEmpty()) {
            return java.util.Collections.emptyMap();
        }
        // A start date in any other layout throws here; the catch below then leads to empty lists
        // with updated still true.
        java.time.LocalDate startDate = java.time.LocalDate.parse(startDateStr, formatter);
        String endDateStr = habit.optString("endDate", null);
        java.time.LocalDate endDate;
        // A missing endDate, the literal text null in any case, or a blank string all mean the
        // habit runs up to today.
        if (endDateStr != null && !endDateStr.equalsIgnoreCase("null") && !endDateStr.trim().isEmpty()) {
            endDate = java.time.LocalDate.parse(endDateStr, formatter);
            if (endDate.isAfter(today)) endDate = today;
        } else {
            endDate = today;
        }
        if (endDate.isAfter(today)) endDate = today;
        java.time.LocalDate currentDate = startDate;
        // Inclusive walk: both the start day and the end day are visited. If the start is after
        // the end, no day is visited and all lists stay empty.
        while (!currentDate.isAfter(endDate)) {
            String dateStr = currentDate.format(formatter);
            boolean isUsableDay = false;
            // getValue() runs from 1 for Monday to 7 for Sunday, so subtracting 1 gives the
            // WEEKDAYS index; Sunday maps to index 6.
            int dayOfWeekIndex = currentDate.getDayOfWeek().getValue() - 1;
            String weekDayName = WEEKDAYS.get(dayOfWeekIndex);
            // Decides whether the day is a target day. Unknown dayTypes, some_days_per_period
            // among them, fall to default and are handled after the switch.
            switch (dayTypeId) {
                case "hourly":
                case "every_day":
                    isUsableDay = true;
                    break;
                case "repeat":
                    {
                        // repeatDays is read and parsed again on every walked day; a non-numeric
                        // value throws and ends the walk through the outer catch, which keeps the
                        // days already recorded.
                        String repeatDaysStr = habit.optString("repeatDays", "1");
                        int repeatDays = Integer.parseInt(repeatDaysStr);
                        isUsableDay = isRepeatDay(startDateStr, dateStr, repeatDays);
                    }
                    break;
                case "some_days_of_the_week":
                    isUsableDay = selectedWeekDays.containsKey(weekDayName);
                    break;
                case "specific_days_of_the_month":
                    {
                        int dom = currentDate.getDayOfMonth();
                        isUsableDay = selectedMonthDays.containsKey(String.valueOf(dom));
                        break;
                    }
                case "specific_days_of_the_year":
                    {
                        // Each entry is an object with day and month fields. The year is ignored,
                        // so the same date matches every year, and a missing field defaults to -1,
                        // which never matches.
                        org.json.JSONArray yearlyDates = habit.optJSONArray("yearlyDates");
                        isUsableDay = false;
                        if (yearlyDates != null) {
                            for (int i = 0; i < yearlyDates.length(); i++) {
                                org.json.JSONObject dateObj = yearlyDates.getJSONObject(i);
                                int day = dateObj.optInt("day", -1);
                                int month = dateObj.optInt("month", -1);
                                if (day == currentDate.getDayOfMonth() && month == currentDate.getMonthValue()) {
                                    isUsableDay = true;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                default:
                    isUsableDay = false;
            }
            // Target days are classified directly. For some_days_per_period every walked day goes
            // to the period bucketer, because none of the cases above marks it usable; other
            // non-target days are left out.
            if (isUsableDay) {
                recordDayCompletion(habit, dateStr, result, todayStr, null);
            } else if (dayTypeId.equals(FREQUENCY_TYPES.get(5))) { // some_days_per_period
                // firstWeekDay is used only along this path, to align week buckets.
                recordPeriodCompletion(habit, dateStr, todayStr, result, firstWeekDay);
            }
            currentDate = currentDate.plusDays(1);
        }
    } catch (Exception e) {
        // Any parse or JSON error stops the walk, but what was gathered so far is still returned
        // below.
        e.printStackTrace();
    }
    Map<String, Object> resultMap = new HashMap<>();
    // The lists and the periods map are placed as the same objects the CompletionResult holds.
    resultMap.put("completed", result.completed);
    resultMap.put("failed", result.failed);
    resultMap.put("skipped", result.skipped);
    resultMap.put("count", result.count);
    resultMap.put("isCurrent", result.isCurrent);
    resultMap.put("periods", result.periods);
    // updated is always true on this path, which sets it apart from the empty map returned for a
    // missing start date.
    resultMap.put("updated", true);
    return resultMap;
}

    /**
     * Same as calculateCompletion.
     * @param habit The habit object (must contain 'startDate' in dd/MM/yyyy format, and target/goal logic)
     * @param firstWeekDay The first day of the week (0 = Sunday, 1 = Monday, ..., 6 = Saturday)
     * @return Map with updated completion info
     */
    public static Map<String, Object> getCompletion(JSONObject habit, int firstWeekDay) {
        // Plain delegation: both entry points return the same result.
        return calculateCompletion(habit, firstWeekDay);
    }

    // Helper to get timeDuration in milliseconds
    public static long getTimeDurationMillis(JSONObject habit) {
        // optDouble falls back to -1 when timeDuration is absent or not numeric, and that value
        // means no duration.
        double duration = habit.optDouble("timeDuration", -1);
        if (duration == -1) return 0;
        String unit = habit.optString("timeDurationType", "");
        // Fractional values are scaled and then truncated, e.g. 1.5 hours gives 5,400,000 ms and
        // 0.5 seconds gives 500 ms; an unknown unit gives 0.
        switch (unit) {
            case "hours": return (long)(duration * 60 * 60 * 1000);
            case "minutes": return (long)(duration * 60 * 1000);
            case "seconds": return (long)(duration * 1000);
            default: return 0;
        }
    }
    // Helper to get start of week based on firstWeekDay
    public static java.time.LocalDate startOfWeek(java.time.LocalDate date, int firstWeekDay) {
        int currentWeekDay = date.getDayOfWeek().getValue(); // 1=Monday, 7=Sunday
        int offset = currentWeekDay % 7; // 0=Sunday, 1=Monday, ..., 6=Saturday
        // Steps back 0 to 6 days to the most recent firstWeekDay, wrapping when the current index
        // is smaller: with firstWeekDay 1, a Wednesday (3) goes back 2 days and a Sunday (0) goes
        // back 0 + 7 - 1 = 6 days, both landing on Monday.
        int daysToSubtract = (offset < firstWeekDay) ? (offset + 7) - firstWeekDay : offset - firstWeekDay;
        return date.minusDays(daysToSubtract);
    }

    /**
     * Record day completion for different modes.
     */
    public static void recordDayCompletion(JSONObject habit, String dateStr, CompletionResult result, String todayStr, String periodKey) {
        java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
        // today arrives as a string and is parsed again, so todayStr must use the same dd/MM/yyyy
        // pattern as dateStr.
        java.time.LocalDate today = java.time.LocalDate.parse(todayStr, formatter);
        java.time.LocalDate dateObj = java.time.LocalDate.parse(dateStr, formatter);
        // Selects the classification rule: 0 toggle, 1 count, 2 checklist, 3 timer, 4 timer start.
        // Any other value only counts the day and classifies nothing.
        int progressType = habit.optInt("progressType", 0);
        // Always count target day if not in future
        if (!dateObj.isAfter(today)) {
            // The walk never passes a future date, so every target day that reaches here is
            // counted before it is classified.
            result.count++;
            // Per-period tallies are updated only when recordPeriodCompletion created the bucket
            // beforehand; with no bucket they are left alone.
            if (periodKey != null) {
                Map<String, Integer> period = result.periods.get(periodKey);
                if (period != null) {
                    period.put("count", period.getOrDefault("count", 0) + 1);
                }
            }
        }
        // Determine completion/failure
        org.json.JSONObject userActivity = habit.optJSONObject("userActivity");
        switch (progressType) {
            case 0: // Toggle
                // Toggle stores one int per date: 0 completes, 1 fails, and anything else,
                // including a value optInt cannot read and so returns as -1, is handled like a day
                // with no entry.
                if (userActivity != null && userActivity.has(dateStr)) {
                    int status = userActivity.optInt(dateStr, -1);
                    if (status == 0) {
                        result.completed.add(dateStr);
                        if (periodKey != null) {
                            Map<String, Integer> period = result.periods.get(periodKey);
                            if (period != null) {
                                period.put("completed", period.getOrDefault("completed", 0) + 1);
                            }
                        }
                    } else if (status == 1) {
                        // A day explicitly marked failed is failed even when it is today, so
                        // isCurrent is not set for it.
                        result.failed.add(dateStr);
                    } else {
                        // Neither mark: today stays open and a past day becomes skipped.
                        if (dateStr.equals(todayStr)) {
                            result.isCurrent = true;
                            if (periodKey != null) {
                                Map<String, Integer> period = result.periods.get(periodKey);
                                if (period != null) {
                                    // Undoes the per-period increment made above, so an open today
                                    // does not count toward its period; with no count key the
                                    // default of 1 yields 0. result.count still keeps today.
                                    period.put("count", period.getOrDefault("count", 1) - 1);
                                }
                            }
                        } else if (dateObj.isBefore(today)) {
                            result.skipped.add(dateStr);
                        }
                    }
                } else {
                    if (dateStr.equals(todayStr)) {
                        result.isCurrent = true;
                        if (periodKey != null) {
                            Map<String, Integer> period = result.periods.get(periodKey);
                            if (period != null) {
                                period.put("count", period.getOrDefault("count", 1) - 1);
                            }
                        }
                    } else if (dateObj.isBefore(today)) {
                        result.skipped.add(dateStr);
                    }
                }
                break;
            case 1: // Count
                // goal defaults to 0, and a missing condition falls to the default branch below,
                // where any recorded value fails a past day.
                int goal = habit.optInt("goal", 0);
                String condition = habit.optString("goalCondition", "");
                Integer value = null;
                if (userActivity != null && userActivity.has(dateStr)) {
                    Object valObj = userActivity.opt(dateStr);
                    // Numbers are truncated to int and numeric strings are parsed; a non-numeric
                    // string throws NumberFormatException out of this method, and
                    // calculateCompletion's catch then ends the walk early.
                    if (valObj instanceof Number) value = ((Number)valObj).intValue();
                    else if (valObj instanceof String) value = Integer.parseInt((String)valObj);
                }
                if (value != null) {
                    // With goal 5, exactly completes only on 5, at_least on 5 or more, and
                    // less_than on any value below 5, negatives included.
                    switch (condition) {
                        case "exactly":
                            if (value == goal) {
                                result.completed.add(dateStr);
                                if (periodKey != null) {
                                    Map<String, Integer> period = result.periods.get(periodKey);
                                    if (period != null) {
                                        period.put("completed", period.getOrDefault("completed", 0) + 1);
                                    }
                                }
                            } else {
                                // A recorded value that misses the goal fails a past day, while
                                // today stays current so it can still reach the goal.
                                if (!dateStr.equals(todayStr)) {
                                    result.failed.add(dateStr);
                                    // This break leaves the condition switch, so the same past day
                                    // is not also marked skipped below.
                                    break;
                                }
                                if (dateStr.equals(todayStr)) {
                                    result.isCurrent = true;
                                    if (periodKey != null) {
                                        Map<String, Integer> period = result.periods.get(periodKey);
                                        if (period != null) {
                                            period.put("count", period.getOrDefault("count", 1) - 1);
                                        }
                                    }
                                } else if (dateObj.isBefore(today)) {
                                    result.skipped.add(dateStr);
                                }
                            }
                            break;
                        case "at_least":
                            if (value >= goal) {
                                result.completed.add(dateStr);
                                if (periodKey != null) {
                                    Map<String, Integer> period = result.periods.get(periodKey);
                                    if (period != null) {
                                        period.put("completed", period.getOrDefault("completed", 0) + 1);
                                    }
                                }
                            } else {
                                if (!dateStr.equals(todayStr)) {
                                    result.failed.add(dateStr);
                                    break;
                                }
                                if (dateStr.equals(todayStr)) {
                                    result.isCurrent = true;
                                    if (periodKey != null) {
                                        Map<String, Integer> period = result.periods.get(periodKey);
                                        if (period != null) {
                                            period.put("count", period.getOrDefault("count", 1) - 1);
                                        }
                                    }
                                } else if (dateObj.isBefore(today)) {
                                    result.skipped.add(dateStr);
                                }
                            }
                            break;
                        case "less_than":
                            if (value < goal) {
                                result.completed.add(dateStr);
                                if (periodKey != null) {
                                    Map<String, Integer> period = result.periods.get(periodKey);
                                    if (period != null) {
                                        period.put("completed", period.getOrDefault("completed", 0) + 1);
                                    }
                                }
                            } else {
                                if (!dateStr.equals(todayStr)) {
                                    result.failed.add(dateStr);
                                    break;
                                }
                                if (dateStr.equals(todayStr)) {
                                    result.isCurrent = true;
                                    if (periodKey != null) {
                                        Map<String, Integer> period = result.periods.get(periodKey);
                                        if (period != null) {
                                            period.put("count", period.getOrDefault("count", 1) - 1);
                                        }
                                    }
                                } else if (dateObj.isBefore(today)) {
                                    result.skipped.add(dateStr);
                                }
                            }
                            break;
                        default:
                            // Unknown condition: a recorded value counts as not met
                            if (!dateStr.equals(todayStr)) {
                                result.failed.add(dateStr);
                                break;
                            }
                            result.isCurrent = true;
                            if (periodKey != null) {
                                Map<String, Integer> period = result.periods.get(periodKey);
                                if (period != null) {
                                    period.put("count", period.getOrDefault("count", 1) - 1);
                                }
                            }
                            break;
                    }
                } else {
                    // No recorded value: today stays open and a past day is skipped.
                    if (dateStr.equals(todayStr)) {
                        result.isCurrent = true;
                        if (periodKey != null) {
                            Map<String, Integer> period = result.periods.get(periodKey);
                            if (period != null) {
                                period.put("count", period.getOrDefault("count", 1) - 1);
                            }
                        }
                    } else if (dateObj.isBefore(today)) {
                        result.skipped.add(dateStr);
                    }
                }
                break;
            case 2: // Checklist
                org.json.JSONArray checkList = habit.optJSONArray("checkList");
                // Checklist activity for a date is an array of checked entries.
                org.json.JSONArray checked = userActivity != null ? userActivity.optJSONArray(dateStr) : null;
                // Completion compares only lengths: as many checked entries as checklist items
                // counts as done, whichever entries they are.
                if (checked != null && checkList != null && checked.length() == checkList.length()) {
                    result.completed.add(dateStr);
                    if (periodKey != null) {
                        Map<String, Integer> period = result.periods.get(periodKey);
                        if (period != null) {
                            period.put("completed", period.getOrDefault("completed", 0) + 1);
                        }
                    }
                } else {
                    // Some but not all items checked fails a past day; nothing checked makes it
                    // skipped, and today stays current either way.
                    if (checked != null && checked.length() > 0) {
                        if (!dateStr.equals(todayStr)) {
                            result.failed.add(dateStr);
                            // Leaves the progressType switch, so the today and skipped handling
                            // below is not reached.
                            break;
                        }
                    }
                    if (dateStr.equals(todayStr)) {
                        result.isCurrent = true;
                        if (periodKey != null) {
                            Map<String, Integer> period = result.periods.get(periodKey);
                            if (period != null) {
                                period.put("count", period.getOrDefault("count", 1) - 1);
                            }
                        }
                    } else if (dateObj.isBefore(today)) {
                        result.skipped.add(dateStr);
                    }
                }
                break;
            case 3: // Timer
                // Timer activity for a date is an object whose value field is compared against the
                // duration in milliseconds.
                org.json.JSONObject timerActivity = userActivity != null ? userActivity.optJSONObject(dateStr) : null;
                Long val = null;
                if (timerActivity != null && timerActivity.has("value")) {
                    val = timerActivity.optLong("value", 0);
                }
                long durationMillis = getTimeDurationMillis(habit);
                // Completion needs an exact match with the configured duration, e.g. 5,400,000 for
                // 90 minutes; with no duration, getTimeDurationMillis gives 0 and only a stored 0
                // completes.
                if (val != null && val == durationMillis) {
                    result.completed.add(dateStr);
                    if (periodKey != null) {
                        Map<String, Integer> period = result.periods.get(periodKey);
                        if (period != null) {
                            period.put("completed", period.getOrDefault("completed", 0) + 1);
                        }
                    }
                } else {
                    // A stored value that does not match fails a past day; with no stored value a
                    // past day is skipped.
                    if (val != null) {
                        if (!dateStr.equals(todayStr)) {
                            result.failed.add(dateStr);
                            break;
                        }
                    }
                    if (dateStr.equals(todayStr)) {
                        result.isCurrent = true;
                        if (periodKey != null) {
                            Map<String, Integer> period = result.periods.get(periodKey);
                            if (period != null) {
                                period.put("count", period.getOrDefault("count", 1) - 1);
                            }
                        }
                    } else if (dateObj.isBefore(today)) {
                        result.skipped.add(dateStr);
                    }
                }
                break;
            case 4: // Timer Start
                org.json.JSONObject timerStartMap = userActivity != null ? userActivity.optJSONObject(dateStr) : null;
                // Timer-start activity for a date is an object of entries whose timestamp fields
                // are summed into the time used; no activity counts as 0.
                long usedTime = timerStartMap != null ? sumTimestamps(timerStartMap) : 0;
                long requiredTime = getTimeDurationMillis(habit);
                boolean completed = false;
                // With a duration set, the summed time must reach it; without one, any positive
                // time completes the day.
                if (habit.has("timeDuration") && !habit.isNull("timeDuration")) {
                    completed = usedTime >= requiredTime;
                } else {
                    completed = usedTime > 0;
                }
                if (completed) {
                    result.completed.add(dateStr);
                    if (periodKey != null) {
                        Map<String, Integer> period = result.periods.get(periodKey);
                        if (period != null) {
                            period.put("completed", period.getOrDefault("completed", 0) + 1);
                        }
                    }
                } else {
                    // Some time used but not enough fails a past day; no time used leaves it
                    // skipped, or current when it is today.
                    if (usedTime > 0) {
                        if (!dateStr.equals(todayStr)) {
                            result.failed.add(dateStr);
                            break;
                        }
                    }
                    if (dateStr.equals(todayStr)) {
                        result.isCurrent = true;
                        if (periodKey != null) {
                            Map<String, Integer> period = result.periods.get(periodKey);
                            if (period != null) {
                                period.put("count", period.getOrDefault("count", 1) - 1);
                            }
                        }
                    } else if (dateObj.isBefore(today)) {
                        result.skipped.add(dateStr);
                    }
                }
                break;
        }
    }

    /**
     * Record period completion for some_days_per_period.
     */
    public static void recordPeriodCompletion(JSONObject habit, String dateStr, String todayStr, CompletionResult result, int firstWeekDay) {
        java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
        java.time.LocalDate dateObj = java.time.LocalDate.parse(dateStr, formatter);
        // Only week, month and year are handled; an empty or other repeatPeriod records nothing,
        // so such days are neither counted nor listed.
        String repeatPeriod = habit.optString("repeatPeriod", "");
        if (!repeatPeriod.isEmpty()) {
            switch (repeatPeriod) {
                case "week": {
                    // Week buckets span seven days starting at the configured first weekday, and a
                    // walked day always falls inside its own bucket.
                    java.time.LocalDate periodStart = startOfWeek(dateObj, firstWeekDay);
                    java.time.LocalDate periodEnd = periodStart.plusDays(6);
                    if (!dateObj.isBefore(periodStart) && !dateObj.isAfter(periodEnd)) {
                        // The key joins both bounds with a hyphen, dd/MM/yyyy-dd/MM/yyyy, so a
                        // week crossing a month or year boundary stays one bucket.
                        String periodKey = periodStart.format(formatter) + "-" + periodEnd.format(formatter);
                        // putIfAbsent keeps the tallies of a bucket an earlier day already
                        // started; the new HashMap gives recordDayCompletion a map it can update.
                        result.periods.putIfAbsent(periodKey, new HashMap<>(PairMap.of("completed", 0, "count", 0)));
                        recordDayCompletion(habit, dateStr, result, todayStr, periodKey);
                    }
                } break;
                case "month": {
                    java.time.LocalDate periodStart = dateObj.withDayOfMonth(1);
                    java.time.LocalDate periodEnd = dateObj.withDayOfMonth(dateObj.lengthOfMonth());
                    if (!dateObj.isBefore(periodStart) && !dateObj.isAfter(periodEnd)) {
                        // Month buckets are keyed MM/yyyy, taken from the first of the month.
                        String periodKey = periodStart.format(java.time.format.DateTimeFormatter.ofPattern("MM/yyyy", Locale.ENGLISH));
                        result.periods.putIfAbsent(periodKey, new HashMap<>(PairMap.of("completed", 0, "count", 0)));
                        recordDayCompletion(habit, dateStr, result, todayStr, periodKey);
                    }
                } break;
                case "year": {
                    java.time.LocalDate periodStart = dateObj.withDayOfYear(1);
                    java.time.LocalDate periodEnd = dateObj.withDayOfYear(dateObj.lengthOfYear());
                    if (!dateObj.isBefore(periodStart) && !dateObj.isAfter(periodEnd)) {
                        // Year buckets are keyed by the four-digit year alone.
                        String periodKey = periodStart.format(java.time.format.DateTimeFormatter.ofPattern("yyyy", Locale.ENGLISH));
                        result.periods.putIfAbsent(periodKey, new HashMap<>(PairMap.of("completed", 0, "count", 0)));
                        recordDayCompletion(habit, dateStr, result, todayStr, periodKey);
                    }
                } break;
            }
        }
    }

    /**
     * Sum all timestamps in a timer start activity map.
     */
    public static long sumTimestamps(JSONObject timerStartMap) {
        long total = 0;
        java.util.Iterator<String> keys = timerStartMap.keys();
        // Entries that are not objects or have no timestamp field are ignored.
        while (keys.hasNext()) {
            String key = keys.next();
            org.json.JSONObject entry = timerStartMap.optJSONObject(key);
            if (entry != null && entry.has("timestamp")) {
                // The sum is computed in double and narrowed back to long by the compound
                // assignment at each step, so fractions are dropped.
                total += entry.optDouble("timestamp", 0);
            }
        }
        return total;
    }

    /**
     * Determine if a date is a repeat day based on start date and repeat interval.
     */
    public static boolean isRepeatDay(String startDateStr, String dateStr, int repeatDays) {
        java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
        java.time.LocalDate startDate = java.time.LocalDate.parse(startDateStr, formatter);
        java.time.LocalDate dateObj = java.time.LocalDate.parse(dateStr, formatter);
        // Signed day distance from the start: start plus 6 days gives 6, a repeat day when
        // repeatDays is 2 or 3 but not 4; the start date itself gives 0 and so is a repeat day for
        // any nonzero repeatDays.
        long daysBetween = java.time.temporal.ChronoUnit.DAYS.between(startDate, dateObj);
        return daysBetween % repeatDays == 0;
    }
}
