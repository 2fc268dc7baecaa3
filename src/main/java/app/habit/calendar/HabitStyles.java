/*
 * Decides how a habit, held as a JSONObject, is drawn on each calendar day: whether it applies to
 * a date, and which style string (completed, failed, pending, current, empty, or one of their
 * _blur variants) its cell gets. Dates are dd/MM/yyyy strings, used both as parsed dates and as
 * keys of the habit's userActivity map. getFilteredStyle first asks isUnderTimesPerPeriod for
 * "some_days_per_period" habits; that method walks the week, month or year and counts days that
 * isActivityCompleted accepts, and a false answer turns each result into its _blur variant. The
 * day's own record is then judged by progressType, with getDurationMillis and
 * sumStopwatchTimestamps serving timer and stopwatch habits. verifyHabitForCalendar and
 * verifyHabitCopy decide applicability from the start and end dates and dayType alone. Failures
 * are logged and mapped to a fixed fallback result instead of being thrown.
 */
package app.habit.calendar;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers, and being abstract it cannot be instantiated itself.
 */
public abstract class HabitStyles {

    /**
     * Monday-first names at indexes 0 to 6. They are matched as substrings of the lowercased
     * selectedWeekDays JSON.
     */
    private static final List<String> WEEKDAYS = Arrays.asList(
            "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"
    );

    /**
     * Calcula el estilo de renderizado para un día específico del calendario
     * de un hábito (completed, failed, pending, current, empty, …).
     * Devuelve null si el hábito no debe mostrarse en ese día.
     */
    public static String getFilteredStyle(JSONObject h, String day, String todayString, int weekStartDay) {
        // Every parse failure, bad getInt and other error in this method lands in the catch below,
        // so a malformed habit or date yields null, the same value as "do not show".
        try {
            // Stays true unless the period quota is already met. Only a false value switches the
            // returned style to its _blur variant.
            boolean nTimesPorPeriodo = true;

            // === Verificar nTimesPorPeriodo ===
            if (h.optString("dayType", "every_day").equals("some_days_per_period")) {
                // weekStartDay is the week start index used by getStartOfWeek, where 0 means
                // Sunday and 1 means Monday.
                nTimesPorPeriodo = isUnderTimesPerPeriod(h, day, weekStartDay);
            }

            JSONObject userActivity = h.optJSONObject("userActivity");
            int progressType = h.optInt("progressType", 0);
            String goalCondition = h.optString("goalCondition", "at_least");
            int goal = h.optInt("goal", 1);

            // has() compares strings, so only the exact zero-padded dd/MM/yyyy key matches,
            // although parse() would accept unpadded numbers. Start and end dates are checked only
            // in the else branch, so a recorded day is styled even outside the habit's range.
            if (userActivity != null && userActivity.has(day)) {
                // Each case returns except a checklist with missing arrays and a progressType
                // outside 0 to 4, which leave the switch and reach the final return null.
                switch (progressType) {
                    case 0:  // Simple
                        int simpleValue = userActivity.getInt(day);
                        // A simple habit stores 0 for done. Any other stored value is failed on
                        // every day, today included, so this case never yields pending or current.
                        if (simpleValue == 0) return "completed";
                        return nTimesPorPeriodo ? "failed" : "failed_blur";

                    case 1:  // Goal
                        int goalCount = userActivity.getInt(day);
                        boolean isGoalCompleted = false;

                        // With goal 3 and a count of 3, at_least and exactly complete but
                        // less_than does not. An unrecognised condition leaves the flag false
                        // here, while isActivityCompleted treats it as exactly.
                        switch (goalCondition) {
                            case "at_least":
                                isGoalCompleted = goalCount >= goal;
                                break;
                            case "exactly":
                                isGoalCompleted = goalCount == goal;
                                break;
                            case "less_than":
                                isGoalCompleted = goalCount < goal;
                                break;
                        }

                        if (isGoalCompleted) return "completed";

                        // Only today can still be pending. An unmet goal on any other day with a
                        // stored count, future days included, is failed.
                        if (day.equals(todayString)) {
                            return nTimesPorPeriodo ? "pending" : "pending_blur";
                        } else {
                            return nTimesPorPeriodo ? "failed" : "failed_blur";
                        }

                    case 2:  // Checklist
                        JSONArray checked = userActivity.optJSONArray(day);
                        JSONArray checkList = h.optJSONArray("checkList");
                        // This break leaves the switch without a return, so the method ends with
                        // null.
                        if (checked == null || checkList == null) break;

                        // Only counts are compared: with four checklist items, any four checked
                        // entries complete the day.
                        if (checked.length() == checkList.length()) {
                            return "completed";
                        }

                        if (day.equals(todayString)) {
                            if (checked.length() > 0) {
                                return nTimesPorPeriodo ? "pending" : "pending_blur";
                            } else {
                                return nTimesPorPeriodo ? "current" : "current_blur";
                            }
                        } else {
                            return nTimesPorPeriodo ? "failed" : "failed_blur";
                        }

                    case 3: {  // Timer
                        JSONObject timerProgress = userActivity.optJSONObject(day);
                        // When no value is stored yet, today is current and any other day is
                        // pending, not failed, unlike a stored value that falls short.
                        if (timerProgress == null || !timerProgress.has("value")) {
                            if (day.equals(todayString)) return nTimesPorPeriodo ? "current" : "current_blur";
                            return nTimesPorPeriodo ? "pending" : "pending_blur";
                        }
                        long lastValue = timerProgress.optLong("value", 0);
                        long targetValue = getDurationMillis(h);

                        // The match must be exact. With a timeDuration of 5 minutes the target is
                        // 300000, and a value of 299999 or 300001 does not complete the day.
                        boolean fullyFilled = lastValue == targetValue;
                        if (fullyFilled) return "completed";

                        if (day.equals(todayString)) {
                            boolean someProgress = lastValue > 0;
                            if (someProgress) {
                                return nTimesPorPeriodo ? "pending" : "pending_blur";
                            } else {
                                return nTimesPorPeriodo ? "current" : "current_blur";
                            }
                        } else {
                            return nTimesPorPeriodo ? "failed" : "failed_blur";
                        }
                    }

                    case 4: {  // Stopwatch
                        JSONObject stopwatchSession = userActivity.optJSONObject(day);
                        // A day key whose value is not an object is treated like a day with no
                        // session.
                        if (stopwatchSession == null) {
                            if (day.equals(todayString)) {
                                return nTimesPorPeriodo ? "current" : "current_blur";
                            } else {
                                return nTimesPorPeriodo ? "pending" : "pending_blur";
                            }
                        }
                        long stopwatchTotal = sumStopwatchTimestamps(stopwatchSession);
                        long targetDuration = getDurationMillis(h);
                        // This tests only whether the key is present. The target itself comes from
                        // getDurationMillis, which falls back to 0.
                        boolean hasDuration = h.has("timeDuration");

                        if (hasDuration) {
                            // Sessions of 120000 and 90000 add up to 210000, which completes a
                            // 3-minute target of 180000.
                            boolean fullyFilled = stopwatchTotal >= targetDuration;
                            if (fullyFilled) return "completed";

                            if (day.equals(todayString)) {
                                boolean someProgress = stopwatchTotal > 0;
                                if (someProgress) {
                                    return nTimesPorPeriodo ? "pending" : "pending_blur";
                                } else {
                                    return nTimesPorPeriodo ? "current" : "current_blur";
                                }
                            } else {
                                return nTimesPorPeriodo ? "failed" : "failed_blur";
                            }
                        } else {
                            // Without a timeDuration key any positive total completes the day, and
                            // this branch never yields failed.
                            boolean fullyFilled = stopwatchTotal > 0;
                            if (fullyFilled) return "completed";

                            if (day.equals(todayString)) {
                                return nTimesPorPeriodo ? "current" : "current_blur";
                            } else {
                                return nTimesPorPeriodo ? "pending" : "pending_blur";
                            }
                        }
                    }
                }

            } else {
                // === Sin actividad registrada ===
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                Calendar viewDay = Calendar.getInstance();
                viewDay.setTime(sdf.parse(day));

                Calendar createdDate = Calendar.getInstance();
                // A missing startDate defaults to today, so such a habit is hidden on every
                // earlier day.
                createdDate.setTime(sdf.parse(h.optString("startDate", todayString)));

                if (viewDay.before(createdDate)) return null;

                // isNull is true both for an absent key and for JSON null, so an open-ended habit
                // skips this check. The comparison is strict, so the end date itself is still
                // shown.
                if (!h.isNull("endDate")) {
                    Calendar expirationDate = Calendar.getInstance();
                    Date expiration = sdf.parse(h.getString("endDate"));
                    expirationDate.setTime(expiration);
                    if (viewDay.after(expirationDate)) return null;
                }

                // The string comparison is made first, so today never reaches the calendar
                // comparisons below.
                if (day.equals(todayString)) {
                    return nTimesPorPeriodo ? "current" : "current_blur";
                }

                Calendar today = Calendar.getInstance();
                today.setTime(sdf.parse(todayString));

                // Future days with no record are empty, and past days with no record are pending
                // rather than failed.
                if (viewDay.after(today)) {
                    return nTimesPorPeriodo ? "empty" : "empty_blur";
                }

                return nTimesPorPeriodo ? "pending" : "pending_blur";
            }

        } catch (Exception ex) {
            Log.e("getFilteredStyle", "Error computing style", ex);
        }

        return null;
    }

    /**
     * Convierte un valor de timer/stopwatch a milisegundos según la unidad.
     */
    public static long getDurationMillis(JSONObject h) {
        String unit = h.optString("timeDurationType", "seconds");
        int duration = h.optInt("timeDuration", 0);
        switch (unit) {
            // The long literal makes the product 64-bit, so 1000 hours gives 3600000000 without
            // int overflow.
            case "hours":   return duration * 3_600_000L;
            case "minutes": return duration * 60_000L;
            // Any unit other than hours and minutes, an absent one included, counts as seconds. A
            // missing timeDuration gives 0.
            default:        return duration * 1_000L;
        }
    }

    /**
     * Devuelve el inicio de la semana (según weekStartDay) que contiene `day`.
     */
    public static Calendar getStartOfWeek(Calendar day, int weekStartDay) {
        int currentDay = day.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. This maps it to 0 for Sunday up to
        // 6 for Saturday, the scale weekStartDay uses.
        int currentIndex = (currentDay == Calendar.SUNDAY) ? 0 : currentDay - 1;

        // diff is the number of days to step back. For Sunday (0) with weekStartDay 1, the 7 added
        // gives a diff of 6, back to the previous Monday, and Wednesday (3) gives 2. A
        // weekStartDay from 0 to 6 keeps diff within 0 to 6.
        if (currentIndex < weekStartDay) currentIndex += 7;
        int diff = currentIndex - weekStartDay;

        // Working on a clone leaves the caller's Calendar unchanged.
        Calendar startOfWeek = (Calendar) day.clone();
        startOfWeek.add(Calendar.DAY_OF_MONTH, -diff);

        // Clearing the time fields makes the result midnight of the first day of the week.
        startOfWeek.set(Calendar.HOUR_OF_DAY, 0);
        startOfWeek.set(Calendar.MINUTE, 0);
        startOfWeek.set(Calendar.SECOND, 0);
        startOfWeek.set(Calendar.MILLISECOND, 0);

        return startOfWeek;
    }

    /**
     * Verifica si un hábito se ha completado para una fecha específica.
     * Usado por isUnderTimesPerPeriod.
     */
    public static boolean isActivityCompleted(JSONObject h, String day) {
        try {
            JSONObject userActivity = h.optJSONObject("userActivity");
            // A day with no record is never complete.
            if (userActivity == null || !userActivity.has(day)) return false;

            int progressType = h.optInt("progressType", 0);

            switch (progressType) {

                case 0:  // Simple
                    // Uses the same done-equals-zero rule as getFilteredStyle.
                    return userActivity.getInt(day) == 0;

                case 1: { // Goal
                    int goalValue = userActivity.getInt(day);
                    String goalCondition = h.optString("goalCondition", "at_least");
                    int goal = h.optInt("goal", 1);

                    switch (goalCondition) {
                        case "at_least":  return goalValue >= goal;
                        case "less_than": return goalValue < goal;
                        case "exactly":
                        default:          return goalValue == goal;
                    }
                }

                case 2: { // Checklist
                    JSONArray checked = userActivity.optJSONArray(day);
                    JSONArray todos = h.optJSONArray("checkList");
                    // When either array is missing the day is not complete. Otherwise only the
                    // lengths are compared.
                    return checked != null && todos != null && checked.length() == todos.length();
                }

                case 3: { // Timer
                    JSONObject timerProgress = userActivity.optJSONObject(day);
                    if (timerProgress == null || !timerProgress.has("value")) return false;
                    long value = timerProgress.optLong("value", 0);
                    long targetValue = getDurationMillis(h);
                    // An exact match is required, as in getFilteredStyle.
                    return value == targetValue;
                }

                case 4: { // Stopwatch
                    JSONObject stopwatchSession = userActivity.optJSONObject(day);
                    if (stopwatchSession == null) return false;

                    long total = sumStopwatchTimestamps(stopwatchSession);
                    boolean hasDuration = h.has("timeDuration");
                    if (hasDuration) {
                        long targetTotal = getDurationMillis(h);
                        return total >= targetTotal;
                    } else {
                        return total > 0;
                    }
                }

                default:
                    return false;
            }
        } catch (Exception e) {
            Log.e("isActivityCompleted", "Error", e);
            return false;
        }
    }

    /**
     * Verifica si el número de completions en el periodo es menor que repeatDays.
     * Usado por getFilteredStyle cuando dayType == "some_days_per_period".
     */
    public static boolean isUnderTimesPerPeriod(JSONObject h, String day, int weekStartDay) {
        try {
            // With the default of 0, completedCount < repeatDays is never true. The result is then
            // completedToday alone, so every uncompleted day of the period gets the blur style.
            int repeatDays = h.optInt("repeatDays", 0);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            Calendar dateObj = Calendar.getInstance();
            // A date that cannot be parsed sends control to the catch, which returns true and so
            // leaves the style unblurred.
            dateObj.setTime(sdf.parse(day));

            String repeatPeriod = h.optString("repeatPeriod", "week");
            JSONObject userActivity = h.optJSONObject("userActivity");
            // A habit with no activity at all is always under its quota.
            if (userActivity == null) return true;

            int completedCount = 0;
            boolean completedToday = false;

            // The whole period is scanned, including days after `day`, so completions later in the
            // same week, month or year also count against it.
            if (repeatPeriod.equals("week")) {
                Calendar startOfWeek = (Calendar) getStartOfWeek(dateObj, weekStartDay).clone();
                for (int i = 0; i < 7; i++) {
                    String weekDayKey = sdf.format(startOfWeek.getTime());
                    // The cheap has() check skips isActivityCompleted for days without a record.
                    if (userActivity.has(weekDayKey) && isActivityCompleted(h, weekDayKey)) {
                        completedCount++;
                        if (weekDayKey.equals(day)) completedToday = true;
                    }
                    // Adding one DAY_OF_MONTH rolls over month and year ends, so seven steps cover
                    // a week that spans them.
                    startOfWeek.add(Calendar.DAY_OF_MONTH, 1);
                }
            } else if (repeatPeriod.equals("month")) {
                // Gives the 28 to 31 days of the month that holds `day`.
                int calendarDaysMonth = dateObj.getActualMaximum(Calendar.DAY_OF_MONTH);
                Calendar startOfMonth = (Calendar) dateObj.clone();
                startOfMonth.set(Calendar.DAY_OF_MONTH, 1);
                for (int i = 0; i < calendarDaysMonth; i++) {
                    String monthDayKey = sdf.format(startOfMonth.getTime());
                    if (userActivity.has(monthDayKey) && isActivityCompleted(h, monthDayKey)) {
                        completedCount++;
                        if (monthDayKey.equals(day)) completedToday = true;
                    }
                    startOfMonth.add(Calendar.DAY_OF_MONTH, 1);
                }
            } else if (repeatPeriod.equals("year")) {
                // Holds 365 or 366, the length of the year, and the walk starts from its first
                // day.
                int calendarDaysMonth = dateObj.getActualMaximum(Calendar.DAY_OF_YEAR);
                Calendar startOfYear = (Calendar) dateObj.clone();
                startOfYear.set(Calendar.DAY_OF_YEAR, 1);
                for (int i = 0; i < calendarDaysMonth; i++) {
                    String yearDayKey = sdf.format(startOfYear.getTime());
                    if (userActivity.has(yearDayKey) && isActivityCompleted(h, yearDayKey)) {
                        completedCount++;
                        if (yearDayKey.equals(day)) completedToday = true;
                    }
                    startOfYear.add(Calendar.DAY_OF_MONTH, 1);
                }
            }

            // With repeatDays 3 and completions on three days of the week, an uncompleted fourth
            // day gives false and is blurred. A completed day keeps its normal style through
            // completedToday. An unknown repeatPeriod scans nothing and leaves the count at 0.
            return (completedCount < repeatDays) || completedToday;

        } catch (Exception e) {
            Log.e("nTimesPeriod", "Error", e);
            // On any error the habit is treated as under its quota, so nothing is blurred.
            return true;
        }
    }

    /**
     * Verifica si un hábito aplica a la fecha `day`; si el indicador está activo,
     * además lo descarta cuando `today` es anterior a `day`.
     */
    public static boolean verifyHabitCopy(JSONObject h, String today, String day, boolean rejectFutureDays) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            Calendar dayObj = Calendar.getInstance();
            dayObj.setTime(sdf.parse(day));

            Calendar startDate = Calendar.getInstance();
            startDate.setTime(sdf.parse(h.optString("startDate", today)));
            // As in getFilteredStyle, a missing startDate falls back to today.
            if (dayObj.before(startDate)) return false;

            if (h.has("endDate") && !h.isNull("endDate")) {
                Calendar habitEndDate = Calendar.getInstance();
                habitEndDate.setTime(sdf.parse(h.getString("endDate")));
                if (dayObj.after(habitEndDate)) return false;
            }

            Calendar todayObj = Calendar.getInstance();
            todayObj.setTime(sdf.parse(today));
            // When the flag is set, days after today are rejected before dayType is consulted.
            if (rejectFutureDays && todayObj.before(dayObj)) return false;

            // Unlike the checks below, these three types apply on every day within the range. The
            // per-period quota of some_days_per_period is handled by getFilteredStyle's blur
            // styles.
            String dayType = h.optString("dayType", "every_day");

            if (dayType.equals("hourly") || dayType.equals("every_day") || dayType.equals("some_days_per_period")) {
                return true;
            }

            // This maps Monday..Sunday to 1..7 so that dayOfWeek - 1 indexes WEEKDAYS.
            int dayOfWeek = (dayObj.get(Calendar.DAY_OF_WEEK) - 1);
            if (dayOfWeek == 0) dayOfWeek = 7;

            if (dayType.equals("some_days_of_the_week")) {
                JSONArray selectedWeekDays = h.optJSONArray("selectedWeekDays");
                // The whole array is serialised and searched, so entries such as "Monday" and
                // "FRIDAY" become part of one lowercase string that contains "monday".
                if (selectedWeekDays != null && selectedWeekDays.toString()
                        .toLowerCase().contains(WEEKDAYS.get(dayOfWeek - 1))) {
                    return true;
                }

            } else if (dayType.equals("specific_days_of_the_month")) {
                JSONArray monthDays = h.optJSONArray("selectedMonthDays");
                if (monthDays != null) {
                    for (int j = 0; j < monthDays.length(); j++) {
                        // Each selected number is compared with the day of the month, so 31
                        // matches nothing in a 30-day month.
                        if (monthDays.getInt(j) == dayObj.get(Calendar.DAY_OF_MONTH)) {
                            return true;
                        }
                    }
                }

            } else if (dayType.equals("repeat")) {
                // getString throws when startDate is absent, and the catch then returns false,
                // although the range check above fell back to today.
                String startDateStr = h.getString("startDate");
                // Whole days since startDate: both ends are local midnights, so the millisecond
                // difference is rounded, as a daylight-saving change makes it an hour off. A
                // repeatDays of 0 throws inside the try, and the method then returns false.
                long diff = sdf.parse(day).getTime() - sdf.parse(startDateStr).getTime();
                int daysDiff = (int) Math.round(diff / (1000.0 * 60 * 60 * 24));
                return daysDiff % h.optInt("repeatDays", 1) == 0;

            } else if (dayType.equals("specific_days_of_the_year")) {
                JSONArray annualEvents = h.optJSONArray("yearlyDates");
                if (annualEvents != null) {
                    for (int j = 0; j < annualEvents.length(); j++) {
                        JSONObject date = annualEvents.getJSONObject(j);
                        // Calendar.MONTH counts from 0, so yearlyDates months count from 1. For
                        // example, month 12 matches Calendar.MONTH 11.
                        if (date.getInt("day") == dayObj.get(Calendar.DAY_OF_MONTH) &&
                                date.getInt("month") == (dayObj.get(Calendar.MONTH) + 1)) {
                            return true;
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e("verifyHabitCopy", "Error verifying habit", e);
        }
        // A dayType not listed above, or a type whose selection does not contain the day, ends
        // here as not applicable.
        return false;
    }

    /**
     * Verifica si un hábito debe mostrarse en el calendario para un día dado,
     * considerando start/end, tipo de repetición y días de la semana/mes/año.
     */
    public static boolean verifyHabitForCalendar(JSONObject h, String today, String day) {
        // Applies the same rules as verifyHabitCopy but never rejects future days, so any date
        // within the range can show the habit.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            Calendar dayObj = Calendar.getInstance();
            dayObj.setTime(sdf.parse(day));

            Calendar startDate = Calendar.getInstance();
            startDate.setTime(sdf.parse(h.optString("startDate", today)));
            if (dayObj.before(startDate)) return false;

            if (h.has("endDate") && !h.isNull("endDate")) {
                Calendar habitEndDate = Calendar.getInstance();
                habitEndDate.setTime(sdf.parse(h.getString("endDate")));
                if (dayObj.after(habitEndDate)) return false;
            }

            String dayType = h.optString("dayType", "every_day");

            if (dayType.equals("hourly") || dayType.equals("every_day") || dayType.equals("some_days_per_period")) {
                return true;
            }

            int dayOfWeek = (dayObj.get(Calendar.DAY_OF_WEEK) - 1);
            if (dayOfWeek == 0) dayOfWeek = 7;

            if (dayType.equals("some_days_of_the_week")) {
                JSONArray selectedWeekDays = h.optJSONArray("selectedWeekDays");
                if (selectedWeekDays == null) return false;
                // Uses the same substring match on the serialised array as verifyHabitCopy.
                return selectedWeekDays.toString().toLowerCase().contains(WEEKDAYS.get(dayOfWeek - 1));

            } else if (dayType.equals("specific_days_of_the_month")) {
                JSONArray monthDays = h.optJSONArray("selectedMonthDays");
                if (monthDays == null) return false;
                for (int j = 0; j < monthDays.length(); j++) {
                    if (monthDays.getInt(j) == dayObj.get(Calendar.DAY_OF_MONTH)) return true;
                }
                return false;

            } else if (dayType.equals("repeat")) {
                String startDateStr = h.getString("startDate");
                // Days before startDate have already returned false, so daysDiff is never
                // negative. With repeatDays 3, a day 6 days after the start gives 6 % 3 == 0 and
                // is shown, while 7 days after is not. A repeatDays of 0 makes the modulus throw,
                // and the method returns false.
                long diff = sdf.parse(day).getTime() - sdf.parse(startDateStr).getTime();
                int daysDiff = (int) Math.round(diff / (1000.0 * 60 * 60 * 24));
                return daysDiff % h.optInt("repeatDays", 1) == 0;

            } else if (dayType.equals("specific_days_of_the_year")) {
                JSONArray annualEvents = h.optJSONArray("yearlyDates");
                if (annualEvents == null) return false;
                for (int j = 0; j < annualEvents.length(); j++) {
                    JSONObject date = annualEvents.getJSONObject(j);
                    if (date.getInt("day") == dayObj.get(Calendar.DAY_OF_MONTH) &&
                            date.getInt("month") == (dayObj.get(Calendar.MONTH) + 1)) {
                        return true;
                    }
                }
                return false;
            }

        } catch (Exception e) {
            Log.e("verifyHabitForCalendar", "Error verifying habit", e);
        }
        return false;
    }

    /**
     * Suma los timestamps de todas las sesiones del stopwatch.
     * Si falla a mitad, devuelve la suma acumulada hasta ese punto.
     * Usado por getFilteredStyle (case 4) e isActivityCompleted (case 4).
     */
    public static long sumStopwatchTimestamps(JSONObject stopwatchSession) {
        // The totals are compared with getDurationMillis, so each session's timestamp is summed as
        // a millisecond amount.
        long total = 0;
        try {
            // For an empty session object, names() returns null. The exception that follows is
            // caught and 0 is returned after a log entry.
            JSONArray sessionNames = stopwatchSession.names();
            for (int i = 0; i < sessionNames.length(); i++) {
                // Each session must be a JSON object, or the exception ends the loop early. A
                // session without a timestamp adds 0.
                JSONObject session = stopwatchSession.getJSONObject(sessionNames.getString(i));
                total += session.optLong("timestamp", 0);
            }
            return total;
        } catch (Exception e) {
            Log.e("stopwatchSession", "Error calculating timestamp", e);
            return total;
        }
    }
}
