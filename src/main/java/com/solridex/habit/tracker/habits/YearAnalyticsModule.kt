/*
 * Computes per-habit and combined year statistics for a React Native caller, sorting each
 * scheduled day of each habit into completed, failed, skipped or still open today.
 * calculateYearAnalytics runs on a background thread and parses the year bounds. For each active
 * habit it calls getAllDates, which walks the days and, as a side effect, adds to two count maps
 * the caller owns and shares across all habits. The returned day lists and counts then become a
 * score for each habit and running totals. The shared maps are copied into the stack bar and line
 * chart parts of the single map the promise resolves with. Every date crosses the bridge as
 * dd/MM/yyyy text.
 */
package com.solridex.habit.tracker.habits

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Native module with one promise-based method; it keeps no state between calls, so each call
 * starts from fresh counters and maps.
 */
class YearAnalyticsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks the module up under this string, so renaming it breaks every caller on that
     * side.
     */
    override fun getName(): String = "YearAnalyticsModule"

    /**
     * Walks one habit day by day, both ends inclusive, from the later of startDate and the habit's
     * own startDate to the earliest of the habit's endDate, endDate and currentDate, and
     * classifies each day its schedule selects. Returns the completed, failed and skipped date
     * strings, count of scheduled days visited, and isCurrent. It also adds to stackBarCounts and
     * keyCounts in place, so the caller must create the three keyCounts entries beforehand; a
     * missing entry is silently ignored by the ?. calls.
     */
    private fun getAllDates(
        habit: ReadableMap,
        startDate: Date,
        endDate: Date,
        currentDate: Date,
        stackBarCounts: MutableMap<String, MutableMap<Int, Int>>,
        keyCounts: MutableMap<String, MutableMap<String, Int>>,
        dateFormat: SimpleDateFormat
    ): Map<String, Any?> {
        // These five values form the result map; every early return below hands them back empty,
        // with count 0 and isCurrent false.
        val completed = mutableListOf<String>()
        val failed = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        var count = 0
        var isCurrent = false
        // Lookup sets keyed by weekday name and by day-of-month number as text; only true is ever
        // stored, so an absent key means the day is not selected.
        val selectedWeekDays = mutableMapOf<String, Boolean>()
        val selectedMonthDays = mutableMapOf<String, Boolean>()

        // Without dayType no schedule can be chosen, so the habit contributes no days and adds
        // nothing to the shared maps.
        if (!habit.hasKey("dayType")) {
            return mapOf(
                "completed" to completed,
                "failed" to failed,
                "skipped" to skipped,
                "count" to count,
                "isCurrent" to isCurrent
            )
        }

        // A dayType key holding null is treated like a missing key.
        val dayType = habit.getString("dayType") ?: return mapOf(
            "completed" to completed,
            "failed" to failed,
            "skipped" to skipped,
            "count" to count,
            "isCurrent" to isCurrent
        )

        // Parse selected weekDays
        if (dayType == HabitProgressCalculator.frequencyTypes[2] && habit.hasKey("selectedWeekDays")) {
            // Read only for the weekday frequency type; non-string and null entries are dropped,
            // and duplicates collapse into one key.
            val arr = habit.getArray("selectedWeekDays")
            if (arr != null) {
                for (i in 0 until arr.size()) {
                    if (arr.getType(i) == ReadableType.String) {
                        val day = arr.getString(i)
                        if (day != null) {
                            selectedWeekDays[day] = true
                        }
                    }
                }
            }
        }

        // Parse selected monthDays
        if (dayType == HabitProgressCalculator.frequencyTypes[3] && habit.hasKey("selectedMonthDays")) {
            // Read only for the month-day frequency type; numbers are stored as text, so 15
            // becomes "15" to match dayOfMonth.toString() in the walk, and non-number entries are
            // skipped.
            val arr = habit.getArray("selectedMonthDays")
            if (arr != null) {
                for (i in 0 until arr.size()) {
                    if (arr.getType(i) == ReadableType.Number) {
                        selectedMonthDays[arr.getInt(i).toString()] = true
                    }
                }
            }
        }

        // The walk needs a first day; without a habit startDate the habit is reported as having no
        // days.
        if (!habit.hasKey("startDate")) {
            return mapOf(
                "completed" to completed,
                "failed" to failed,
                "skipped" to skipped,
                "count" to count,
                "isCurrent" to isCurrent
            )
        }

        val habitStartDateStr = habit.getString("startDate") ?: return mapOf(
            "completed" to completed,
            "failed" to failed,
            "skipped" to skipped,
            "count" to count,
            "isCurrent" to isCurrent
        )
        // SimpleDateFormat.parse throws ParseException on text it cannot read instead of returning
        // null, so a malformed habit startDate aborts the whole call through the catch in
        // calculateYearAnalytics.
        val habitStartDate = dateFormat.parse(habitStartDateStr) ?: return mapOf(
            "completed" to completed,
            "failed" to failed,
            "skipped" to skipped,
            "count" to count,
            "isCurrent" to isCurrent
        )

        // Last day to visit, in epoch millis: the earliest of the habit's own endDate, the range
        // end and currentDate. Capping at currentDate means future days are never visited, so they
        // are never counted or marked skipped. Example: range ends 31/12, habit ends 15/08, today
        // is 10/05, so the walk stops at 10/05.
        val habitEndDate = if (habit.hasKey("endDate")) {
            // An endDate key that holds null falls back to the earlier of the range end and
            // currentDate, the same result as a missing key.
            habit.getString("endDate")?.let { endDateStr ->
                dateFormat.parse(endDateStr)?.time?.let { endTime ->
                    minOf(endTime, endDate.time, currentDate.time)
                } ?: minOf(currentDate.time, endDate.time)
            } ?: minOf(currentDate.time, endDate.time)
        } else {
            minOf(currentDate.time, endDate.time)
        }

        // The cursor day. It starts from a date parsed from dd/MM/yyyy text, so it sits at local
        // midnight.
        val tempDate = Calendar.getInstance()
        // Starting at the later date keeps days before the habit began out of count and out of
        // skipped.
        tempDate.time = if (startDate >= habitStartDate) startDate else habitStartDate
        val currentDateMillis = currentDate.time
        // Today's date as text; comparing dayStr with it picks out today no matter what time of
        // day currentDate holds.
        val currentDateStr = dateFormat.format(currentDate)

        // Both bounds are inclusive. The cursor sits at midnight and habitEndDate never goes past
        // currentDate.time, so today's date is visited whenever the range and the habit's own
        // dates cover it.
        while (tempDate.timeInMillis <= habitEndDate && tempDate.time <= endDate) {
            val dayStr = dateFormat.format(tempDate.time)
            // With dd/MM/yyyy the second field is the month, so 03/07/2024 gives "07". The year is
            // not part of the key, so the same month in different years would share one bucket.
            val monthKey = dayStr.split("/")[1] // Extract month
            
            // Every visited month gets a bucket even when none of its days is scheduled, so such
            // months reach stackBarData as empty maps.
            if (!stackBarCounts.containsKey(monthKey)) {
                stackBarCounts[monthKey] = mutableMapOf()
            }
            
            // Calendar numbers Sunday 1 and Monday 2 through Saturday 7; this remaps to Monday 0
            // through Sunday 6 for indexing HabitProgressCalculator.weekDays. Example: Wednesday
            // is 4, which gives 2, and Sunday gives 6.
            var dayOfWeek = tempDate.get(Calendar.DAY_OF_WEEK)
            if (dayOfWeek == Calendar.SUNDAY) dayOfWeek = 6 else dayOfWeek -= Calendar.MONDAY
            val dayOfMonth = tempDate.get(Calendar.DAY_OF_MONTH)

            // Puts the cursor day into one of completed, failed, skipped or today-open, or into
            // none, from progressType and that day's userActivity entry; it runs only for days the
            // schedule below selects. In stackBarCounts, 0 is completed, 1 failed and 2 skipped,
            // and each record also bumps the month in the matching keyCounts entry. A missing
            // progressType, or a value outside 0 to 4, records nothing, but the day is still
            // counted.
            fun prepareValue() {
                if (habit.hasKey("progressType")) {
                    when (habit.getInt("progressType")) {
                        // userActivity holds one number per date: 0 records completion and 1
                        // failure, on today's date too; any other number, or no entry, leaves the
                        // day undecided.
                        0 -> {
                            if (habit.hasKey("userActivity")) {
                                val userActivities = habit.getMap("userActivity")
                                if (userActivities != null && userActivities.hasKey(dayStr)) {
                                    val userActivity = userActivities.getInt(dayStr)
                                    if (userActivity == 0) {
                                        completed.add(dayStr)
                                        keyCounts["completedKeys"]?.set(monthKey, (keyCounts["completedKeys"]?.get(monthKey) ?: 0) + 1)
                                        stackBarCounts[monthKey]?.let { it[0] = (it[0] ?: 0) + 1 }
                                    } else if (userActivity == 1) {
                                        failed.add(dayStr)
                                        keyCounts["failedKeys"]?.set(monthKey, (keyCounts["failedKeys"]?.get(monthKey) ?: 0) + 1)
                                        stackBarCounts[monthKey]?.let { it[1] = (it[1] ?: 0) + 1 }
                                    } else {
                                        // The fallback used throughout: on today's date it sets
                                        // isCurrent, and on an earlier day with no verdict it
                                        // records a skip. The millis test admits only days
                                        // strictly before currentDate to skipped.
                                        when (dayStr) {
                                            currentDateStr -> isCurrent = true
                                            else -> {
                                                if (currentDateMillis > tempDate.timeInMillis) {
                                                    skipped.add(dayStr)
                                                    keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                    stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    when (dayStr) {
                                        currentDateStr -> isCurrent = true
                                        else -> {
                                            if (currentDateMillis > tempDate.timeInMillis) {
                                                skipped.add(dayStr)
                                                keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                            }
                                        }
                                    }
                                }
                            } else {
                                when (dayStr) {
                                    currentDateStr -> isCurrent = true
                                    else -> {
                                        if (currentDateMillis > tempDate.timeInMillis) {
                                            skipped.add(dayStr)
                                            keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                            stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                        }
                                    }
                                }
                            }
                        }
                        // The target comes from goal, as a number or as numeric text. If it cannot
                        // be read, or goalCondition matches none of the three
                        // HabitProgressCalculator.goalConditions entries, the day records nothing.
                        1 -> { // Goal
                            if (habit.hasKey("goalCondition")) {
                                val goalCondition = habit.getString("goalCondition")
                                if (goalCondition != null && habit.hasKey("goal")) {
                                    val goalValue = when (habit.getType("goal")) {
                                        ReadableType.Number -> habit.getDouble("goal")
                                        ReadableType.String -> habit.getString("goal")?.toDoubleOrNull()
                                        else -> null
                                    }
                                    
                                    if (goalValue != null) {
                                        when (goalCondition) {
                                            // Reaching the goal completes the day. With goal 5,
                                            // values 5 and 7 complete, while 3 fails on a past
                                            // day.
                                            HabitProgressCalculator.goalConditions[0] -> { // At least
                                                if (habit.hasKey("userActivity")) {
                                                    val userActivities = habit.getMap("userActivity")
                                                    if (userActivities != null && userActivities.hasKey(dayStr)) {
                                                        // A value that is neither a number nor numeric text
                                                        // becomes null and falls through to the
                                                        // skipped/today handling rather than failing.
                                                        val userActivity = when (userActivities.getType(dayStr)) {
                                                            ReadableType.Number -> userActivities.getDouble(dayStr)
                                                            ReadableType.String -> userActivities.getString(dayStr)?.toDoubleOrNull()
                                                            else -> null
                                                        }
                                                        
                                                        if (userActivity != null && userActivity >= goalValue) {
                                                            completed.add(dayStr)
                                                            keyCounts["completedKeys"]?.set(monthKey, (keyCounts["completedKeys"]?.get(monthKey) ?: 0) + 1)
                                                            stackBarCounts[monthKey]?.let { it[0] = (it[0] ?: 0) + 1 }
                                                        } else if (userActivity != null && dayStr != currentDateStr) {
                                                            failed.add(dayStr)
                                                            keyCounts["failedKeys"]?.set(monthKey, (keyCounts["failedKeys"]?.get(monthKey) ?: 0) + 1)
                                                            stackBarCounts[monthKey]?.let { it[1] = (it[1] ?: 0) + 1 }
                                                        } else {
                                                            when (dayStr) {
                                                                currentDateStr -> isCurrent = true
                                                                else -> {
                                                                    if (currentDateMillis > tempDate.timeInMillis) {
                                                                        skipped.add(dayStr)
                                                                        keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                                        stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // No entry for the day means nothing was logged, so
                                                        // only the date decides between isCurrent and
                                                        // skipped.
                                                        when (dayStr) {
                                                            currentDateStr -> isCurrent = true
                                                            else -> {
                                                                if (currentDateMillis > tempDate.timeInMillis) {
                                                                    skipped.add(dayStr)
                                                                    keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                                    stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    when (dayStr) {
                                                        currentDateStr -> isCurrent = true
                                                        else -> {
                                                            if (currentDateMillis > tempDate.timeInMillis) {
                                                                skipped.add(dayStr)
                                                                keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                                stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // Completes only when strictly under the goal, so a
                                            // value equal to the goal fails on past days. Example:
                                            // goal 3, value 2 completes and value 3 fails.
                                            HabitProgressCalculator.goalConditions[1] -> { // Below
                                                if (habit.hasKey("userActivity")) {
                                                    val userActivities = habit.getMap("userActivity")
                                                    if (userActivities != null && userActivities.hasKey(dayStr)) {
                                                        val userActivity = when (userActivities.getType(dayStr)) {
                                                            ReadableType.Number -> userActivities.getDouble(dayStr)
                                                            ReadableType.String -> userActivities.getString(dayStr)?.toDoubleOrNull()
                                                            else -> null
                                                        }
                                                        
                                                        if (userActivity != null && userActivity < goalValue) {
                                                            completed.add(dayStr)
                                                            keyCounts["completedKeys"]?.set(monthKey, (keyCounts["completedKeys"]?.get(monthKey) ?: 0) + 1)
                                                            stackBarCounts[monthKey]?.let { it[0] = (it[0] ?: 0) + 1 }
                                                        } else if (userActivity != null && dayStr != currentDateStr) {
                                                            failed.add(dayStr)
                                                            keyCounts["failedKeys"]?.set(monthKey, (keyCounts["failedKeys"]?.get(monthKey) ?: 0) + 1)
                                                            stackBarCounts[monthKey]?.let { it[1] = (it[1] ?: 0) + 1 }
                                                        } else {
                                                            when (dayStr) {
                                                                currentDateStr -> isCurrent = true
                                                                else -> {
                                                                    if (currentDateMillis > tempDate.timeInMillis) {
                                                                        skipped.add(dayStr)
                                                                        keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                                        stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        when (dayStr) {
                                                            currentDateStr -> isCurrent = true
                                                            else -> {
                                                                if (currentDateMillis > tempDate.timeInMillis) {
                                                                    skipped.add(dayStr)
                                                                    keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                                    stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    when (dayStr) {
                                                        currentDateStr -> isCurrent = true
                                                        else -> {
                                                            if (currentDateMillis > tempDate.timeInMillis) {
                                                                skipped.add(dayStr)
                                                                keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                                stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // Compares doubles with ==, so 5 and "5.0" both match
                                            // a goal of 5, while any other value fails on past
                                            // days.
                                            HabitProgressCalculator.goalConditions[2] -> { // Exact
                                                if (habit.hasKey("userActivity")) {
                                                    val userActivities = habit.getMap("userActivity")
                                                    if (userActivities != null && userActivities.hasKey(dayStr)) {
                                                        val userActivity = when (userActivities.getType(dayStr)) {
                                                            ReadableType.Number -> userActivities.getDouble(dayStr)
                                                            ReadableType.String -> userActivities.getString(dayStr)?.toDoubleOrNull()
                                                            else -> null
                                                        }
                                                        
                                                        if (userActivity != null && userActivity == goalValue) {
                                                            completed.add(dayStr)
                                                            keyCounts["completedKeys"]?.set(monthKey, (keyCounts["completedKeys"]?.get(monthKey) ?: 0) + 1)
                                                            stackBarCounts[monthKey]?.let { it[0] = (it[0] ?: 0) + 1 }
                                                        } else if (userActivity != null && dayStr != currentDateStr) {
                                                            failed.add(dayStr)
                                                            keyCounts["failedKeys"]?.set(monthKey, (keyCounts["failedKeys"]?.get(monthKey) ?: 0) + 1)
                                                            stackBarCounts[monthKey]?.let { it[1] = (it[1] ?: 0) + 1 }
                                                        } else {
                                                            when (dayStr) {
                                                                currentDateStr -> isCurrent = true
                                                                else -> {
                                                                    if (currentDateMillis > tempDate.timeInMillis) {
                                                                        skipped.add(dayStr)
                                                                        keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                                        stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        when (dayStr) {
                                                            currentDateStr -> isCurrent = true
                                                            else -> {
                                                                if (currentDateMillis > tempDate.timeInMillis) {
                                                                    skipped.add(dayStr)
                                                                    keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                                    stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    when (dayStr) {
                                                        currentDateStr -> isCurrent = true
                                                        else -> {
                                                            if (currentDateMillis > tempDate.timeInMillis) {
                                                                skipped.add(dayStr)
                                                                keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                                stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // userActivity holds an array of ticked items per date. A length equal to
                        // checkList's completes the day. A non-empty array of any other length
                        // fails past days. An empty array or a missing entry leaves the day
                        // undecided. Example: with three items, two ticked yesterday fails and
                        // three ticked completes.
                        2 -> { // Check List
                            if (habit.hasKey("userActivity") && habit.hasKey("checkList")) {
                                val userActivities = habit.getMap("userActivity")
                                val checkList = habit.getArray("checkList")
                                // Both maps must be present and the day must have an entry;
                                // otherwise the day goes to the skipped/today handling.
                                if (userActivities != null && userActivities.hasKey(dayStr) && checkList != null) {
                                    val userActivity = userActivities.getArray(dayStr)
                                    if (userActivity != null && userActivity.size() == checkList.size()) {
                                        completed.add(dayStr)
                                        keyCounts["completedKeys"]?.set(monthKey, (keyCounts["completedKeys"]?.get(monthKey) ?: 0) + 1)
                                        stackBarCounts[monthKey]?.let { it[0] = (it[0] ?: 0) + 1 }
                                    } else if (userActivity != null && userActivity.size() > 0 && dayStr != currentDateStr) {
                                        failed.add(dayStr)
                                        keyCounts["failedKeys"]?.set(monthKey, (keyCounts["failedKeys"]?.get(monthKey) ?: 0) + 1)
                                        stackBarCounts[monthKey]?.let { it[1] = (it[1] ?: 0) + 1 }
                                    } else {
                                        when (dayStr) {
                                            currentDateStr -> isCurrent = true
                                            else -> {
                                                if (currentDateMillis > tempDate.timeInMillis) {
                                                    skipped.add(dayStr)
                                                    keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                    stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    when (dayStr) {
                                        currentDateStr -> isCurrent = true
                                        else -> {
                                            if (currentDateMillis > tempDate.timeInMillis) {
                                                skipped.add(dayStr)
                                                keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                            }
                                        }
                                    }
                                }
                            } else {
                                when (dayStr) {
                                    currentDateStr -> isCurrent = true
                                    else -> {
                                        if (currentDateMillis > tempDate.timeInMillis) {
                                            skipped.add(dayStr)
                                            keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                            stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                        }
                                    }
                                }
                            }
                        }
                        // The day entry is a map whose numeric value must equal
                        // HabitProgressCalculator.parseDurationMillis(habit) exactly. A mismatch,
                        // or a duration that parses to null, fails past days and leaves today
                        // open. A missing, null or non-numeric value falls to the skipped/today
                        // handling.
                        3 -> {
                            if (habit.hasKey("userActivity")) {
                                val userActivities = habit.getMap("userActivity")
                                if (userActivities != null && userActivities.hasKey(dayStr)) {
                                    val userActivityMap = userActivities.getMap(dayStr)
                                    // All four checks run before getInt, so only a real number
                                    // reaches the comparison.
                                    if (userActivityMap != null && userActivityMap.hasKey("value") && !userActivityMap.isNull("value") && userActivityMap.getType("value") == ReadableType.Number) {
                                        val userActivityTime = userActivityMap.getInt("value")
                                        val timeDurationInMs = HabitProgressCalculator.parseDurationMillis(habit)
                                        if (timeDurationInMs != null && userActivityTime == timeDurationInMs) {
                                            completed.add(dayStr)
                                            keyCounts["completedKeys"]?.set(monthKey, (keyCounts["completedKeys"]?.get(monthKey) ?: 0) + 1)
                                            stackBarCounts[monthKey]?.let { it[0] = (it[0] ?: 0) + 1 }
                                        } else if (dayStr != currentDateStr) {
                                            failed.add(dayStr)
                                            keyCounts["failedKeys"]?.set(monthKey, (keyCounts["failedKeys"]?.get(monthKey) ?: 0) + 1)
                                            stackBarCounts[monthKey]?.let { it[1] = (it[1] ?: 0) + 1 }
                                        } else {
                                            isCurrent = true
                                        }
                                    } else {
                                        when (dayStr) {
                                            currentDateStr -> isCurrent = true
                                            else -> {
                                                if (currentDateMillis > tempDate.timeInMillis) {
                                                    skipped.add(dayStr)
                                                    keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                    stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    when (dayStr) {
                                        currentDateStr -> isCurrent = true
                                        else -> {
                                            if (currentDateMillis > tempDate.timeInMillis) {
                                                skipped.add(dayStr)
                                                keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                            }
                                        }
                                    }
                                }
                            } else {
                                when (dayStr) {
                                    currentDateStr -> isCurrent = true
                                    else -> {
                                        if (currentDateMillis > tempDate.timeInMillis) {
                                            skipped.add(dayStr)
                                            keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                            stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                        }
                                    }
                                }
                            }
                        }
                        // HabitProgressCalculator.sumSessionTimestamps turns the day's map into a
                        // total time. When timeDuration is set, reaching it completes the day and
                        // a positive shortfall fails past days; with no duration, any positive
                        // total completes. Example: if the duration parses to 1,800,000 ms and
                        // sessions sum to 1,200,000 on a past day, the day fails.
                        4 -> {
                            if (habit.hasKey("userActivity")) {
                                val userActivities = habit.getMap("userActivity")
                                if (userActivities != null && userActivities.hasKey(dayStr)) {
                                    val userActivityMap = userActivities.getMap(dayStr)
                                    if (userActivityMap != null) {
                                        val userActivityTime = HabitProgressCalculator.sumSessionTimestamps(userActivityMap)
                                        val timeDuration = habit.getString("timeDuration")
                                        // Empty text and the literal "null" both count as no
                                        // duration and switch to the any-positive-time rule below.
                                        if (timeDuration != null && timeDuration.isNotEmpty() && timeDuration != "null") {
                                            val timeDurationInMs = HabitProgressCalculator.parseDurationMillis(habit)
                                            // A duration that cannot be parsed records nothing for the day
                                            if (timeDurationInMs != null) {
                                                if (userActivityTime >= timeDurationInMs) {
                                                    completed.add(dayStr)
                                                    keyCounts["completedKeys"]?.set(monthKey, (keyCounts["completedKeys"]?.get(monthKey) ?: 0) + 1)
                                                    stackBarCounts[monthKey]?.let { it[0] = (it[0] ?: 0) + 1 }
                                                } else if (userActivityTime > 0 && dayStr != currentDateStr) {
                                                    failed.add(dayStr)
                                                    keyCounts["failedKeys"]?.set(monthKey, (keyCounts["failedKeys"]?.get(monthKey) ?: 0) + 1)
                                                    stackBarCounts[monthKey]?.let { it[1] = (it[1] ?: 0) + 1 }
                                                } else {
                                                    when (dayStr) {
                                                        currentDateStr -> isCurrent = true
                                                        else -> {
                                                            if (currentDateMillis > tempDate.timeInMillis) {
                                                                skipped.add(dayStr)
                                                                keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                                stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // With no target duration, any recorded time completes
                                            // the day; zero falls back to skipped or today.
                                            if (userActivityTime > 0) {
                                                completed.add(dayStr)
                                                keyCounts["completedKeys"]?.set(monthKey, (keyCounts["completedKeys"]?.get(monthKey) ?: 0) + 1)
                                                stackBarCounts[monthKey]?.let { it[0] = (it[0] ?: 0) + 1 }
                                            } else {
                                                when (dayStr) {
                                                    currentDateStr -> isCurrent = true
                                                    else -> {
                                                        if (currentDateMillis > tempDate.timeInMillis) {
                                                            skipped.add(dayStr)
                                                            keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                            stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // A day entry that is not a map is handled as if nothing
                                        // were logged.
                                        when (dayStr) {
                                            currentDateStr -> isCurrent = true
                                            else -> {
                                                if (currentDateMillis > tempDate.timeInMillis) {
                                                    skipped.add(dayStr)
                                                    keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                    stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    when (dayStr) {
                                        currentDateStr -> isCurrent = true
                                        else -> {
                                            if (currentDateMillis > tempDate.timeInMillis) {
                                                skipped.add(dayStr)
                                                keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                                stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                            }
                                        }
                                    }
                                }
                            } else {
                                when (dayStr) {
                                    currentDateStr -> isCurrent = true
                                    else -> {
                                        if (currentDateMillis > tempDate.timeInMillis) {
                                            skipped.add(dayStr)
                                            keyCounts["skippedKeys"]?.set(monthKey, (keyCounts["skippedKeys"]?.get(monthKey) ?: 0) + 1)
                                            stackBarCounts[monthKey]?.let { it[2] = (it[2] ?: 0) + 1 }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            when {
                // The schedule decides which days are classified and counted. frequencyTypes
                // entries 0, 1 and 5 schedule every day. Days a schedule leaves out are neither
                // classified nor counted and do not touch the shared maps.
                dayType == HabitProgressCalculator.frequencyTypes[0] -> {
                    prepareValue()
                    if (tempDate.time <= currentDate) {
                        count++
                    }
                }
                dayType == HabitProgressCalculator.frequencyTypes[1] -> {
                    prepareValue()
                    if (tempDate.time <= currentDate) {
                        count++
                    }
                }
                // The remapped index picks a name from HabitProgressCalculator.weekDays, which
                // must equal an entry of selectedWeekDays exactly. The bounds check skips the day
                // if that table has fewer names than the index needs.
                dayType == HabitProgressCalculator.frequencyTypes[2] -> {
                    if (dayOfWeek >= 0 && dayOfWeek < HabitProgressCalculator.weekDays.size) {
                        val dayToCheck = HabitProgressCalculator.weekDays[dayOfWeek]
                        if (selectedWeekDays[dayToCheck] == true) {
                            prepareValue()
                            if (tempDate.time <= currentDate) {
                                count++
                            }
                        }
                    }
                }
                dayType == HabitProgressCalculator.frequencyTypes[3] -> {
                    // A month lacking the selected number, such as 31 in April, simply has no
                    // scheduled day for it that month.
                    if (selectedMonthDays[dayOfMonth.toString()] == true) {
                        prepareValue()
                        if (tempDate.time <= currentDate) {
                            count++
                        }
                    }
                }
                // repeatDays is read as text and must parse as an integer;
                // HabitProgressCalculator.isRepeatDay then decides from the habit's startDate and
                // the cursor date. A missing or non-numeric repeatDays schedules no days at all.
                dayType == HabitProgressCalculator.frequencyTypes[4] -> {
                    val startDateStr = habit.getString("startDate")
                    val repeatDaysStr = habit.getString("repeatDays")
                    val repeatDays = repeatDaysStr?.toIntOrNull()
                    
                    if (startDateStr != null && repeatDays != null && HabitProgressCalculator.isRepeatDay(startDateStr, dayStr, repeatDays, dateFormat)) {
                        prepareValue()
                        if (tempDate.time <= currentDate) {
                            count++
                        }
                    }
                }
                // Every day is scheduled here. The caller admits these habits only when
                // repeatPeriod is missing or "year", and caps their score by repeatDays.
                dayType == HabitProgressCalculator.frequencyTypes[5] -> {
                    prepareValue()
                    if (tempDate.time <= currentDate) {
                        count++
                    }
                }
                // Each entry names a day and a 1-based month, so tempMonth adds 1 to Calendar's
                // 0-based MONTH. Example: an entry with day 14 and month 2 matches every 14
                // February in the walk.
                dayType == HabitProgressCalculator.frequencyTypes[6] -> {
                    if (habit.hasKey("yearlyDates")) {
                        val yearlyDates = habit.getArray("yearlyDates")
                        if (yearlyDates != null) {
                            val tempDay = tempDate.get(Calendar.DAY_OF_MONTH)
                            val tempMonth = tempDate.get(Calendar.MONTH) + 1
                            for (i in 0 until yearlyDates.size()) {
                                val yearlyDate = yearlyDates.getMap(i)
                                // The break stops a date listed twice from being classified and
                                // counted twice.
                                if (yearlyDate != null && yearlyDate.getInt("day") == tempDay && yearlyDate.getInt("month") == tempMonth) {
                                    prepareValue()
                                    if (tempDate.time <= currentDate) {
                                        count++
                                    }
                                    break
                                }
                            }
                        }
                    }
                }
            }
            
            // Adding a calendar day rather than 24 hours keeps the cursor on local midnight
            // through daylight-saving shifts. The dayStr text, the millis comparisons and the
            // inclusive end bound all rely on that.
            tempDate.add(Calendar.DAY_OF_MONTH, 1)
        }

        // count includes today's date when it is scheduled, even while it is still open; the
        // caller takes it back out using isCurrent.
        return mapOf(
            "completed" to completed,
            "failed" to failed,
            "skipped" to skipped,
            "count" to count,
            "isCurrent" to isCurrent
        )
    }

    /**
     * Resolves with a map: list holds one entry per processed habit with name, id, score, the
     * three date lists, count and isCurrent; the totals are completed, failed, skipped, total,
     * filterCompleted and filterTotal; and stackBarData and lineChartData hold month-keyed counts.
     * yearStart and yearEnd must be dd/MM/yyyy text. Archived habits, and frequencyTypes[5] habits
     * whose repeatPeriod is anything but "year", are left out of every figure.
     */
    @ReactMethod
    fun calculateYearAnalytics(
        habitList: ReadableArray,
        yearStart: String,
        yearEnd: String,
        currentDate: String,
        screenWidth: Int,
        promise: Promise
    ) {
        // A new thread runs the work so the bridge call returns at once; the promise is then
        // settled from that thread, either by resolve at the end or by one of the rejects.
        Thread {
            try {
                // Each call creates its own formatter, because SimpleDateFormat keeps mutable
                // state while parsing and formatting and concurrent calls must not share one.
                // Locale.US fixes the digits whatever the device language.
                val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
                val startDate = dateFormat.parse(yearStart)
                val endDate = dateFormat.parse(yearEnd)
                // The device clock, including time of day; getAllDates uses it as the upper bound
                // of every walk and to tell today from past days.
                val now = Calendar.getInstance().time

                // Malformed text makes parse throw instead of returning null; that lands in the
                // catch and rejects with ERROR rather than INVALID_DATE.
                if (startDate == null || endDate == null) {
                    promise.reject("INVALID_DATE", "Invalid date format")
                    return@Thread
                }

                // Running totals across habits. total and filterTotal leave out today for any
                // habit whose today is still open.
                var completed = 0
                var failed = 0
                var skipped = 0
                var total = 0
                var filterCompleted = 0
                var filterTotal = 0
                // Shared by all habits: month key to status index (0 completed, 1 failed, 2
                // skipped) to number of days, filled by getAllDates.
                val stackBarCounts = mutableMapOf<String, MutableMap<Int, Int>>()
                // The three entries must exist before the first getAllDates call, since it only
                // updates entries already present.
                val keyCounts = mutableMapOf<String, MutableMap<String, Int>>(
                    "completedKeys" to mutableMapOf(),
                    "failedKeys" to mutableMapOf(),
                    "skippedKeys" to mutableMapOf()
                )
                val newYearAnalytics = Arguments.createArray()

                for (i in 0 until habitList.size()) {
                    // Null entries in the list are skipped.
                    val habit = habitList.getMap(i) ?: continue
                    
                    // Archived habits are skipped before getAllDates, so they touch neither the
                    // totals nor the chart maps.
                    val isArchived = if (habit.hasKey("isArchived")) habit.getBoolean("isArchived") else false
                    if (isArchived) continue

                    // frequencyTypes[5] habits take part only when repeatPeriod is missing or
                    // equals "year"; a key holding null does not equal "year", so such habits are
                    // dropped too.
                    if (habit.hasKey("dayType") && habit.getString("dayType") == HabitProgressCalculator.frequencyTypes[5] && habit.hasKey("repeatPeriod") && habit.getString("repeatPeriod") != "year") {
                        continue
                    }

                    // This call also changes stackBarCounts and keyCounts, so the chart data
                    // builds up across habits in list order.
                    val habitAttr = getAllDates(habit, startDate, endDate, now, stackBarCounts, keyCounts, dateFormat)
                    val newHabit = Arguments.createMap()
                    
                    // name and id are copied only when their keys exist; other habit fields do not
                    // reach the result.
                    if (habit.hasKey("name")) {
                        newHabit.putString("name", habit.getString("name"))
                    }
                    if (habit.hasKey("id")) {
                        newHabit.putString("id", habit.getString("id"))
                    }

                    // The casts match the types getAllDates stores; a mismatch would give 0 or
                    // false rather than throwing.
                    val completedLength = (habitAttr["completed"] as? List<*>)?.size ?: 0
                    val failedLength = (habitAttr["failed"] as? List<*>)?.size ?: 0
                    val skippedLength = (habitAttr["skipped"] as? List<*>)?.size ?: 0
                    val totalLength = (habitAttr["count"] as? Int) ?: 0
                    val isCurrent = (habitAttr["isCurrent"] as? Boolean) ?: false

                    var habitFilteredTotal = 0
                    var score = 0.0
                    
                    // frequencyTypes[5] habits are scored against repeatDays: completed days
                    // beyond repeatDays earn nothing extra, and the divisor is repeatDays unless
                    // fewer resolved days have been walked.
                    if (habit.hasKey("dayType") && habit.getString("dayType") == HabitProgressCalculator.frequencyTypes[5]) {
                        // A missing key defaults to "0"; null or non-numeric text also ends up as
                        // 0, which makes the score 0.
                        val repeatDays = if (habit.hasKey("repeatDays")) habit.getString("repeatDays") else "0"
                        val parsedRepeatDays = (repeatDays ?: "0").toIntOrNull()
                        val repeatDaysInt = parsedRepeatDays ?: 0
                        
                        // Example: repeatDays 10, 12 completed, count 40 with today open gives
                        // minValue 10, resolved days 39, actualRepeatDays 10 and score 100. With
                        // count 4, today resolved and 3 completed, actualRepeatDays is 4 and the
                        // score is 75.
                        val minValue = minOf(completedLength, repeatDaysInt)
                        
                        // If the total repeat days is less than the current total, use that instead
                        val actualRepeatDays = if (totalLength - (if (isCurrent) 1 else 0) > repeatDaysInt) {
                            repeatDaysInt
                        } else {
                            totalLength - (if (isCurrent) 1 else 0)
                        }

                        // A repeatDays of zero or less, or no resolved days, yields 0 instead of
                        // dividing by zero.
                        score = if (actualRepeatDays > 0) {
                            (minValue.toDouble() / actualRepeatDays.toDouble()) * 100
                        } else {
                            0.0
                        }
                        
                        // filterTotal takes the capped divisor, and filterCompleted the capped
                        // numerator, so the two stay on the same scale.
                        habitFilteredTotal = actualRepeatDays
                        newHabit.putDouble("score", score)
                        filterCompleted += minValue
                    } else {
                        // Today leaves the divisor only while it is still open; once completed or
                        // failed it counts. Example: count 30 with today open and 20 completed
                        // gives 20 / 29 × 100 ≈ 68.97.
                        habitFilteredTotal = totalLength - (if (isCurrent) 1 else 0)
                        // No resolved days gives a score of 0 rather than a division by zero.
                        score = if (habitFilteredTotal > 0) {
                            (completedLength.toDouble() / habitFilteredTotal.toDouble()) * 100
                        } else {
                            0.0
                        }
                        newHabit.putDouble("score", score)
                        filterCompleted += (habitAttr["completed"] as? List<*>)?.size ?: 0
                    }
                    
                    filterTotal += habitFilteredTotal

                    // Day lists are copied into new bridge arrays in walk order, so dates come out
                    // ascending.
                    val completedArray = Arguments.createArray()
                    (habitAttr["completed"] as? List<String>)?.forEach { completedArray.pushString(it) }
                    newHabit.putArray("completed", completedArray)

                    val failedArray = Arguments.createArray()
                    (habitAttr["failed"] as? List<String>)?.forEach { failedArray.pushString(it) }
                    newHabit.putArray("failed", failedArray)

                    val skippedArray = Arguments.createArray()
                    (habitAttr["skipped"] as? List<String>)?.forEach { skippedArray.pushString(it) }
                    newHabit.putArray("skipped", skippedArray)

                    // count is sent unadjusted; subtracting it when isCurrent is true gives the
                    // resolved day count used for score.
                    newHabit.putInt("count", totalLength)
                    newHabit.putBoolean("isCurrent", isCurrent)

                    newYearAnalytics.pushMap(newHabit)

                    // These totals use uncapped completed counts even for frequencyTypes[5]
                    // habits, unlike filterCompleted.
                    completed += completedLength
                    failed += failedLength
                    skipped += skippedLength
                    // total uses the same today-open adjustment as the score divisor, but with no
                    // repeatDays cap.
                    total += totalLength - (if (isCurrent) 1 else 0)
                }

                // Convert stackBarCounts to WritableMap
                val stackBarDataMap = Arguments.createMap()
                // Status indexes become the string keys "0", "1" and "2"; only statuses that
                // occurred in a month appear in its map.
                stackBarCounts.forEach { (monthKey, counts) ->
                    val monthMap = Arguments.createMap()
                    counts.forEach { (status, count) ->
                        monthMap.putInt(status.toString(), count)
                    }
                    stackBarDataMap.putMap(monthKey, monthMap)
                }

                // Convert keyCounts to WritableMap
                val lineChartDataMap = Arguments.createMap()
                val completedKeysMap = Arguments.createMap()
                // The keys here are month numbers from getAllDates, despite the lambda parameter's
                // name.
                keyCounts["completedKeys"]?.forEach { (date, count) ->
                    completedKeysMap.putInt(date, count)
                }
                lineChartDataMap.putMap("completedKeys", completedKeysMap)

                val failedKeysMap = Arguments.createMap()
                keyCounts["failedKeys"]?.forEach { (date, count) ->
                    failedKeysMap.putInt(date, count)
                }
                lineChartDataMap.putMap("failedKeys", failedKeysMap)

                val skippedKeysMap = Arguments.createMap()
                keyCounts["skippedKeys"]?.forEach { (date, count) ->
                    skippedKeysMap.putInt(date, count)
                }
                lineChartDataMap.putMap("skippedKeys", skippedKeysMap)

                // Shapes of the nested maps follow the shared count maps; the per-habit entries
                // sit under list.
                val result = Arguments.createMap()
                result.putArray("list", newYearAnalytics)
                result.putInt("completed", completed)
                result.putInt("failed", failed)
                result.putInt("skipped", skipped)
                result.putInt("total", total)
                result.putMap("stackBarData", stackBarDataMap)
                result.putMap("lineChartData", lineChartDataMap)
                result.putInt("filterCompleted", filterCompleted)
                result.putInt("filterTotal", filterTotal)

                promise.resolve(result)
            } catch (e: Exception) {
                // Any exception, for example a malformed date string reaching parse, rejects the
                // promise with code ERROR and the exception's message.
                promise.reject("ERROR", e.message, e)
            }
        }.start()
    }
}
