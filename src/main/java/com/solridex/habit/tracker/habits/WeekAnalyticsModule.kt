/*
 * Computes a week's habit statistics for a React Native caller: per-habit completed, failed and
 * skipped dates with a score, totals across habits, and per-date counts for a stacked bar chart
 * and a line chart. calculateWeekAnalytics parses the dates, filters the habits and, for each one,
 * calls getAllDates. getAllDates walks the calendar days from the later of the week start and the
 * habit's startDate to the week end, and keeps only the days that the habit's dayType schedules.
 * Each scheduled day goes to prepareValue, which reads that date's userActivity entry according to
 * progressType and files the date as completed, failed or skipped. getTargetDurationMillis,
 * sumSessionTimestamps and verifyRepeatDay supply goal durations, stopwatch totals and
 * repeat-interval checks, while the chart maps are created once per call, shared by every habit's
 * walk on one worker thread, and converted to bridge maps after the last habit.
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
 * Holds no state between calls; every accumulator lives inside one calculateWeekAnalytics call, so
 * concurrent calls do not share data.
 */
class WeekAnalyticsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Status codes used as the inner keys of stackBarData; the bridge output writes them as the
     * strings "0", "1" and "2", so changing a value changes the keys the JavaScript side receives.
     */
    private val DAY_STATUS_COMPLETED = 0
    private val DAY_STATUS_FAILED = 1
    private val DAY_STATUS_SKIPPED = 2

    /**
     * Compared with the integer habit field "progressType" in prepareValue; a habit whose
     * progressType matches none of them gets no status on any day.
     */
    private val PROGRESS_TYPE_BOOLEAN = 0
    private val PROGRESS_TYPE_INTEGER = 1
    private val PROGRESS_TYPE_CHECKLIST = 2
    private val PROGRESS_TYPE_TIMER = 3
    private val PROGRESS_TYPE_STOPWATCH = 4

    /**
     * Looked up by position in prepareValue: index 0 selects value >= goal, 1 selects value < goal
     * and 2 selects value == goal, so reordering the list changes which rule each string selects.
     */
    private val GOAL_CONDITION_TYPES = listOf("at_least", "less_than", "exactly")
    /**
     * Looked up by position throughout, so order matters: index 2 uses selectedWeekDays, 3 uses
     * selectedMonthDays, 4 uses repeatDays through verifyRepeatDay, 5 is capped by repeatDays in
     * calculateWeekAnalytics, 6 uses yearlyDates, and 0 and 1 schedule every day.
     */
    private val FREQUENCY_TYPES = listOf(
        "hourly",
        "every_day",
        "some_days_of_the_week",
        "specific_days_of_the_month",
        "repeat",
        "some_days_per_period",
        "specific_days_of_the_year"
    )
    /**
     * Monday-first, so index 0 matches the value that getAllDates derives from
     * Calendar.DAY_OF_WEEK; entries in selectedWeekDays must equal these lowercase names exactly
     * to match.
     */
    private val LONG_WEEK_DAYS = listOf(
        "monday",
        "tuesday",
        "wednesday",
        "thursday",
        "friday",
        "saturday",
        "sunday"
    )

    /**
     * The name JavaScript uses to reach this module through NativeModules.
     */
    override fun getName(): String = "WeekAnalyticsModule"

    /**
     * Entry point called from JavaScript. weekStart, weekEnd and currentDate must be dd/MM/yyyy
     * strings, and weekEnd is inclusive. The promise resolves with a map of list, completed,
     * failed, skipped, total, stackBarData, lineChartData, filterCompleted and filterTotal, or
     * rejects with "INVALID_DATE" or "ERROR".
     */
    @ReactMethod
    fun calculateWeekAnalytics(
        habitList: ReadableArray,
        weekStart: String,
        weekEnd: String,
        currentDate: String,
        language: Int,
        promise: Promise
    ) {
        // The work runs on a new thread, so the bridge call returns at once; the promise is
        // settled from that thread, and nothing else touches the local maps while it runs.
        Thread {
            try {
                // SimpleDateFormat is not thread-safe, so one instance is made per call and passed
                // down to every helper on this thread. It parses in the device's default time
                // zone, so every parsed date is a local midnight, which the <= and > comparisons
                // in getAllDates and prepareValue rely on.
                val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
                // A string that does not fit the pattern makes parse throw ParseException, so that
                // case reaches the catch at the end and rejects with "ERROR".
                val weekStartDate = dateFormat.parse(weekStart)
                val weekEndDate = dateFormat.parse(weekEnd)
                val currentDateParsed = dateFormat.parse(currentDate)

                if (weekStartDate == null || weekEndDate == null || currentDateParsed == null) {
                    promise.reject("INVALID_DATE", "Invalid date format")
                    return@Thread
                }

                // One entry per habit that passes the archive and period filters, in the order of
                // habitList.
                val list = Arguments.createArray()
                // completed, failed and skipped add up each habit's raw list sizes, and total adds
                // each habit's count minus the open-today day. filterCompleted and filterTotal add
                // the same figures after the repeatDays cap for some_days_per_period habits, so
                // for those habits the two pairs can differ.
                var completed = 0
                var failed = 0
                var skipped = 0
                var total = 0
                var filterCompleted = 0
                var filterTotal = 0

                // stackBar: map date string -> map { "0": count, "1": count, "2": count }
                val stackBarData = mutableMapOf<String, MutableMap<Int, Int>>()

                // lineChartData: accumulate keys with counts across all habits
                val lineChartKeysCounts = mutableMapOf(
                    "completedKeys" to mutableMapOf<String, Int>(),
                    "failedKeys" to mutableMapOf<String, Int>(),
                    "skippedKeys" to mutableMapOf<String, Int>()
                )

                for (i in 0 until habitList.size()) {
                    val habit = habitList.getMap(i)
                    // A habit with no isArchived key counts as active; archived or null entries
                    // add nothing to the list, the totals or either chart.
                    if (habit != null && (!habit.hasKey("isArchived") || !habit.getBoolean("isArchived"))) {
                        if (habit.hasKey("dayType")) {
                            // some_days_per_period habits are dropped unless their repeatPeriod is
                            // "week" or the key is absent; a key holding null also drops the
                            // habit, because null differs from "week".
                            if (habit.getString("dayType") == FREQUENCY_TYPES[5] &&
                                habit.hasKey("repeatPeriod") && habit.getString("repeatPeriod") != "week"
                            ) {
                                continue
                            }
                        }

                        // Returns this habit's figures and, as a side effect, adds this habit's
                        // statuses into stackBarData and lineChartKeysCounts, so the chart maps
                        // hold sums over every habit processed so far.
                        val analytics = getAllDates(
                            habit,
                            weekStartDate,
                            weekEndDate,
                            currentDateParsed,
                            currentDate,
                            stackBarData,
                            lineChartKeysCounts,
                            dateFormat
                        )

                        // One result map per habit; name and id are copied only when present, so
                        // either can be absent from an entry.
                        val allScoresMap = Arguments.createMap()
                        if (habit.hasKey("name")) {
                            allScoresMap.putString("name", habit.getString("name"))
                        }
                        if (habit.hasKey("id")) {
                            allScoresMap.putString("id", habit.getString("id"))
                        }

                        // getAllDates always puts List<String> values here; the safe casts and
                        // empty defaults only guard reads from the Any-typed map.
                        val habitCompleted = (analytics["completed"] as? List<*>) ?: emptyList<Any>()
                        val habitFailed = (analytics["failed"] as? List<*>) ?: emptyList<Any>()
                        val habitSkipped = (analytics["skipped"] as? List<*>) ?: emptyList<Any>()
                        // adj is 1 when today is a scheduled day still open for this habit, which
                        // removes it from the denominator. Example: week Monday to Sunday, current
                        // date Wednesday, an every_day habit started earlier with Monday completed
                        // and no entry on Tuesday or Wednesday: count is 3, isCurrent is true,
                        // habitDays is 2 and the score is 1 / 2 * 100 = 50.0. If Wednesday were
                        // already completed, isCurrent stays false and the score is 2 / 3 * 100.
                        val rawCount = (analytics["count"] as? Int) ?: 0
                        val isCurrent = (analytics["isCurrent"] as? Boolean) ?: false
                        val adj = if (isCurrent) 1 else 0

                        // score & habitDays adjustments
                        val scorePercentage: Double
                        val habitDays: Int

                        // For some_days_per_period, repeatDays caps both the completions and the
                        // denominator. Example: repeatDays "3", count 5, adj 0 and 4 completed
                        // dates give min(4, 3) = 3 over 3, a score of 100.0; with count 2 and adj
                        // 1 the denominator drops to 1.
                        if (habit.hasKey("dayType") && habit.getString("dayType") == FREQUENCY_TYPES[5]) {
                            // A missing, null or non-numeric repeatDays becomes 0, which makes
                            // adjustedHabitDays 0, the score 0.0 and the amount added to
                            // filterCompleted 0.
                            val repeatDaysStrOrDefault = if (habit.hasKey("repeatDays")) habit.getString("repeatDays") ?: "0" else "0"
                            val repeatDaysValue = repeatDaysStrOrDefault.toIntOrNull() ?: 0
                            val completedWeightedValue = minOf(habitCompleted.size, repeatDaysValue)
                            val adjustedHabitDays = if (repeatDaysValue > rawCount - adj) rawCount - adj else repeatDaysValue
                            // The > 0 check keeps a habit with no countable days at 0.0 instead of
                            // producing NaN from 0.0 / 0.0.
                            scorePercentage = if (adjustedHabitDays > 0) (completedWeightedValue.toDouble() / adjustedHabitDays.toDouble()) * 100.0 else 0.0
                            allScoresMap.putDouble("score", scorePercentage)
                            filterCompleted += completedWeightedValue
                            habitDays = adjustedHabitDays
                        } else {
                            // For the other frequencies the score is completed dates over counted
                            // days; 3 completed of 4 counted gives 75.0.
                            habitDays = rawCount - adj
                            scorePercentage = if (habitDays > 0) (habitCompleted.size.toDouble() / habitDays.toDouble()) * 100.0 else 0.0
                            allScoresMap.putDouble("score", scorePercentage)
                            filterCompleted += habitCompleted.size
                        }

                        // filterTotal uses the capped denominator for some_days_per_period, unlike
                        // total below, which always uses count minus adj.
                        filterTotal += habitDays

                        val completedArr = Arguments.createArray()
                        // Each element is a dd/MM/yyyy string produced by getAllDates, so the cast
                        // holds.
                        for (s in habitCompleted) completedArr.pushString(s as String)
                        allScoresMap.putArray("completed", completedArr)

                        val failedArr = Arguments.createArray()
                        for (s in habitFailed) failedArr.pushString(s as String)
                        allScoresMap.putArray("failed", failedArr)

                        val skippedArr = Arguments.createArray()
                        for (s in habitSkipped) skippedArr.pushString(s as String)
                        allScoresMap.putArray("skipped", skippedArr)

                        // count is written before the adj subtraction, with isCurrent beside it,
                        // so count minus 1 when isCurrent is true gives the denominator used for
                        // non-period habits.
                        allScoresMap.putInt("count", rawCount)
                        allScoresMap.putBoolean("isCurrent", isCurrent)

                        list.pushMap(allScoresMap)

                        completed += habitCompleted.size
                        failed += habitFailed.size
                        skipped += habitSkipped.size
                        total += rawCount - adj
                    }
                }

                // Build stackBar map
                val stackBarMap = Arguments.createMap()
                // stackBarData holds a key for every date any habit walked, including days that no
                // habit scheduled, so some dates map to empty objects; inner keys appear only for
                // statuses that occurred.
                for ((dateKey, statusMap) in stackBarData) {
                    val dayMap = Arguments.createMap()
                    for ((statusKey, count) in statusMap) {
                        // WritableMap keys are strings, so status 0 becomes "0".
                        dayMap.putInt(statusKey.toString(), count)
                    }
                    stackBarMap.putMap(dateKey, dayMap)
                }

                // Build lineChart map
                val lineChartMap = Arguments.createMap()

                // The three line-chart maps receive the same increments as stackBarData, grouped
                // by status first, and contain only dates with at least one count. A date's value
                // is the number of habits that had that status on it, since each habit visits each
                // date once.
                val completedKeysMap = Arguments.createMap()
                val completedKeys = lineChartKeysCounts["completedKeys"]
                completedKeys?.forEach { (k, v) -> completedKeysMap.putInt(k, v) }
                lineChartMap.putMap("completedKeys", completedKeysMap)

                val failedKeysMap = Arguments.createMap()
                val failedKeys = lineChartKeysCounts["failedKeys"]
                failedKeys?.forEach { (k, v) -> failedKeysMap.putInt(k, v) }
                lineChartMap.putMap("failedKeys", failedKeysMap)

                val skippedKeysMap = Arguments.createMap()
                val skippedKeys = lineChartKeysCounts["skippedKeys"]
                skippedKeys?.forEach { (k, v) -> skippedKeysMap.putInt(k, v) }
                lineChartMap.putMap("skippedKeys", skippedKeysMap)

                val response = Arguments.createMap()
                response.putArray("list", list)
                response.putInt("completed", completed)
                response.putInt("failed", failed)
                response.putInt("skipped", skipped)
                response.putInt("total", total)
                response.putMap("stackBarData", stackBarMap)
                response.putMap("lineChartData", lineChartMap)
                response.putInt("filterCompleted", filterCompleted)
                response.putInt("filterTotal", filterTotal)

                promise.resolve(response)

            } catch (e: Exception) {
                // Any exception thrown while parsing dates or reading habit fields, such as a bad
                // startDate or a repeatDays of 0 reaching verifyRepeatDay, ends the whole call
                // here, and the partial results are discarded.
                promise.reject("ERROR", e.message, e)
            }
        }.start()
    }

    /**
     * Walks one habit's days in the week and returns count (scheduled days up to and including the
     * current date), isCurrent, and the completed, failed and skipped date strings. A habit
     * without dayType or startDate gets zero count and empty lists, one whose startDate is after
     * weekEnd walks no days, and an unrecognised dayType walks the days but schedules none.
     * stackBarData and lineChartKeysCounts belong to the caller and are updated in place through
     * prepareValue.
     */
    private fun getAllDates(
        habit: ReadableMap,
        weekStart: Date,
        weekEnd: Date,
        parsedCurrentDate: Date,
        currentDateStr: String,
        stackBarData: MutableMap<String, MutableMap<Int, Int>>,
        lineChartKeysCounts: MutableMap<String, MutableMap<String, Int>>,
        dateFormat: SimpleDateFormat
    ): Map<String, Any> {

        // Filled by prepareValue in date order, each date at most once and in at most one of the
        // three lists, because every day is visited once.
        val completedKeys = mutableListOf<String>()
        val failedKeys = mutableListOf<String>()
        val skippedKeys = mutableListOf<String>()

        // Shared by two schedule types, because a habit has one dayType: weekday names for
        // some_days_of_the_week, and day-of-month numbers as strings such as "15" for
        // specific_days_of_the_month.
        val selectedDays = mutableMapOf<String, Boolean>()
        // Mutable so that prepareValue can set isCurrent while this method increments count.
        val habitStats = mutableMapOf<String, Any>("count" to 0, "isCurrent" to false)

        if (!habit.hasKey("dayType")) return mapOf("count" to 0, "isCurrent" to false, "completed" to emptyList<String>(), "failed" to emptyList<String>(), "skipped" to emptyList<String>())
        val dayType = habit.getString("dayType") ?: return mapOf("count" to 0, "isCurrent" to false, "completed" to emptyList<String>(), "failed" to emptyList<String>(), "skipped" to emptyList<String>())

        // Non-string entries are ignored; any name outside LONG_WEEK_DAYS is stored but never
        // matched.
        if (dayType == FREQUENCY_TYPES[2] && habit.hasKey("selectedWeekDays")) {
            val array = habit.getArray("selectedWeekDays")
            array?.let {
                for (i in 0 until it.size()) {
                    if (it.getType(i) == ReadableType.String) {
                        it.getString(i)?.let { day -> selectedDays[day] = true }
                    }
                }
            }
        }

        // Stored as strings so the lookup below can compare them with dayOfMonth.toString(); a day
        // such as 31 simply never matches in a shorter month.
        if (dayType == FREQUENCY_TYPES[3] && habit.hasKey("selectedMonthDays")) {
            val array = habit.getArray("selectedMonthDays")
            array?.let {
                for (i in 0 until it.size()) {
                    if (it.getType(i) == ReadableType.Number) {
                        selectedDays[it.getInt(i).toString()] = true
                    }
                }
            }
        }

        if (!habit.hasKey("startDate")) return mapOf("count" to 0, "isCurrent" to false, "completed" to emptyList<String>(), "failed" to emptyList<String>(), "skipped" to emptyList<String>())
        // An unparseable startDate throws here and ends the whole calculateWeekAnalytics call, not
        // only this habit.
        val startDateParsed = dateFormat.parse(habit.getString("startDate") ?: return mapOf("count" to 0, "isCurrent" to false, "completed" to emptyList<String>(), "failed" to emptyList<String>(), "skipped" to emptyList<String>())) ?: return mapOf("count" to 0, "isCurrent" to false, "completed" to emptyList<String>(), "failed" to emptyList<String>(), "skipped" to emptyList<String>())

        val calendar = Calendar.getInstance()
        // Days before the habit started are never walked, so they cannot count as skipped;
        // Calendar uses the default zone, matching the parser.
        calendar.time = if (weekStart > startDateParsed) weekStart else startDateParsed

        // Compared as Dates, so weekEnd itself is included.
        while (calendar.time <= weekEnd) {
            val dateStr = dateFormat.format(calendar.time)

            // Every walked day gets an entry before prepareValue runs, whether or not it is
            // scheduled. prepareValue increments only through stackBarData[dateStr]?.let, so
            // without this step its bar counts would be silently lost.
            if (!stackBarData.containsKey(dateStr)) {
                stackBarData[dateStr] = mutableMapOf()
            }

            // Calendar numbers Sunday 1 through Saturday 7, and adding 5 mod 7 shifts that to
            // Monday 0 through Sunday 6. Example: Thursday is 5, (5 + 5) % 7 = 3 and
            // LONG_WEEK_DAYS[3] is "thursday"; Sunday is 1, giving 6.
            val dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
            val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)

            // hourly is treated like every_day here, with one evaluation per calendar day.
            if (dayType == FREQUENCY_TYPES[0]) {
                prepareValue(habit, dateStr, completedKeys, failedKeys, skippedKeys, calendar.time, parsedCurrentDate, currentDateStr, stackBarData, lineChartKeysCounts, habitStats)
                // Days after the current date still go through prepareValue, so an entry already
                // stored for a later date is classified, but only days up to and including the
                // current date add to count.
                if (calendar.time <= parsedCurrentDate) {
                    habitStats["count"] = ((habitStats["count"] as? Int) ?: 0) + 1
                }
            } else if (dayType == FREQUENCY_TYPES[1]) {
                prepareValue(habit, dateStr, completedKeys, failedKeys, skippedKeys, calendar.time, parsedCurrentDate, currentDateStr, stackBarData, lineChartKeysCounts, habitStats)
                if (calendar.time <= parsedCurrentDate) {
                    habitStats["count"] = ((habitStats["count"] as? Int) ?: 0) + 1
                }
            } else if (dayType == FREQUENCY_TYPES[2]) {
                if (dayOfWeek in LONG_WEEK_DAYS.indices && selectedDays[LONG_WEEK_DAYS[dayOfWeek]] == true) {
                    prepareValue(habit, dateStr, completedKeys, failedKeys, skippedKeys, calendar.time, parsedCurrentDate, currentDateStr, stackBarData, lineChartKeysCounts, habitStats)
                    if (calendar.time <= parsedCurrentDate) {
                        habitStats["count"] = ((habitStats["count"] as? Int) ?: 0) + 1
                    }
                }
            } else if (dayType == FREQUENCY_TYPES[3]) {
                if (selectedDays[dayOfMonth.toString()] == true) {
                    prepareValue(habit, dateStr, completedKeys, failedKeys, skippedKeys, calendar.time, parsedCurrentDate, currentDateStr, stackBarData, lineChartKeysCounts, habitStats)
                    if (calendar.time <= parsedCurrentDate) {
                        habitStats["count"] = ((habitStats["count"] as? Int) ?: 0) + 1
                    }
                }
            } else if (dayType == FREQUENCY_TYPES[4]) {
                // A repeat habit whose repeatDays is null or not an integer schedules no day in
                // the week.
                val startDateStr = habit.getString("startDate")
                val repeatDaysStr = habit.getString("repeatDays")
                val repeatDaysVal = repeatDaysStr?.toIntOrNull()
                if (startDateStr != null && repeatDaysVal != null) {
                    // With repeatDays 3, the start day and every third day after it are scheduled:
                    // a day 6 days after startDate gives 6 % 3 = 0 and is logged, while a day 5
                    // days after gives 2 and is not.
                    val shouldLog = verifyRepeatDay(startDateStr, dateStr, repeatDaysVal, dateFormat)
                    if (shouldLog) {
                        prepareValue(habit, dateStr, completedKeys, failedKeys, skippedKeys, calendar.time, parsedCurrentDate, currentDateStr, stackBarData, lineChartKeysCounts, habitStats)
                        if (calendar.time <= parsedCurrentDate) {
                            habitStats["count"] = ((habitStats["count"] as? Int) ?: 0) + 1
                        }
                    }
                }
            } else if (dayType == FREQUENCY_TYPES[5]) {
                // Every day is evaluated for some_days_per_period; the repeatDays cap is applied
                // afterwards in calculateWeekAnalytics, not here.
                prepareValue(habit, dateStr, completedKeys, failedKeys, skippedKeys, calendar.time, parsedCurrentDate, currentDateStr, stackBarData, lineChartKeysCounts, habitStats)
                if (calendar.time <= parsedCurrentDate) {
                    habitStats["count"] = ((habitStats["count"] as? Int) ?: 0) + 1
                }
            } else if (dayType == FREQUENCY_TYPES[6]) {
                // Each yearlyDates entry is a map with day and a 1-based month; Calendar.MONTH is
                // 0-based, hence the + 1 below.
                if (habit.hasKey("yearlyDates")) {
                    val array = habit.getArray("yearlyDates")
                    array?.let {
                        val currentMonth = calendar.get(Calendar.MONTH) + 1
                        for (i in 0 until it.size()) {
                            val daySet = it.getMap(i)
                            if (daySet != null && daySet.getInt("day") == dayOfMonth && daySet.getInt("month") == currentMonth) {
                                prepareValue(habit, dateStr, completedKeys, failedKeys, skippedKeys, calendar.time, parsedCurrentDate, currentDateStr, stackBarData, lineChartKeysCounts, habitStats)
                                if (calendar.time <= parsedCurrentDate) {
                                    habitStats["count"] = ((habitStats["count"] as? Int) ?: 0) + 1
                                }
                                // Stops at the first match, so a date listed twice is evaluated
                                // and counted once.
                                break
                            }
                        }
                    }
                }
            }

            // Adding a calendar day keeps the local-midnight time across daylight-saving changes,
            // which the comparisons with the other parsed midnights rely on.
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }

        return mapOf(
            "count" to ((habitStats["count"] as? Int) ?: 0),
            "isCurrent" to ((habitStats["isCurrent"] as? Boolean) ?: false),
            "completed" to completedKeys,
            "failed" to failedKeys,
            "skipped" to skippedKeys
        )
    }

    /**
     * Converts the habit's timeDuration, a string holding an integer, and its timeDurationType
     * into milliseconds: "5" with "minutes" gives 5 * 60000 = 300000. Missing keys, null values, a
     * non-integer amount or an unrecognised unit give null. The product is plain Int arithmetic,
     * so it wraps around for more than 596 hours.
     */
    private fun getTargetDurationMillis(habit: ReadableMap): Int? {
        if (habit.hasKey("timeDurationType") && habit.hasKey("timeDuration")) {
            val timeDurationType = habit.getString("timeDurationType") ?: return null
            val timeDurationStr = habit.getString("timeDuration") ?: return null
            val timeDuration = timeDurationStr.toIntOrNull() ?: return null
            // Lowercased first, so "Minutes" and "MINUTES" are accepted.
            return when (timeDurationType.lowercase()) {
                "seconds" -> timeDuration * 1000
                "minutes" -> timeDuration * 60000
                "hours" -> timeDuration * 3600000
                else -> null
            }
        }
        return null
    }

    /**
     * Decides one scheduled date's status from the habit's userActivity entry under the same
     * dd/MM/yyyy key. Each outcome that records a status does three things together: append to the
     * matching list, bump lineChartKeysCounts and bump stackBarData, so changing only one makes
     * the lists and charts disagree. When no entry decides the day, a shared fallback applies: the
     * current date only sets isCurrent, an earlier date is skipped, and a later date gets nothing.
     * A missing or unknown progressType records nothing.
     */
    private fun prepareValue(
        habit: ReadableMap,
        dateStr: String,
        completedKeys: MutableList<String>,
        failedKeys: MutableList<String>,
        skippedKeys: MutableList<String>,
        day: Date,
        parsedCurrentDate: Date,
        currentDateStr: String,
        stackBarData: MutableMap<String, MutableMap<Int, Int>>,
        lineChartKeysCounts: MutableMap<String, MutableMap<String, Int>>,
        habitStats: MutableMap<String, Any>
    ) {
        if (habit.hasKey("progressType")) {
            val progressType = habit.getInt("progressType")
            // A userActivity value of 0 means completed and 1 means failed; any other integer
            // falls to the fallback, so on the current date it only marks the day open.
            if (progressType == PROGRESS_TYPE_BOOLEAN) {
                if (habit.hasKey("userActivity")) {
                    val activity = habit.getMap("userActivity")
                    if (activity != null && activity.hasKey(dateStr)) {
                        when (activity.getInt(dateStr)) {
                            0 -> {
                                completedKeys.add(dateStr)
                                lineChartKeysCounts["completedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                stackBarData[dateStr]?.let { map -> map[DAY_STATUS_COMPLETED] = (map[DAY_STATUS_COMPLETED] ?: 0) + 1 }
                            }
                            1 -> {
                                failedKeys.add(dateStr)
                                lineChartKeysCounts["failedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                stackBarData[dateStr]?.let { map -> map[DAY_STATUS_FAILED] = (map[DAY_STATUS_FAILED] ?: 0) + 1 }
                            }
                            else -> {
                                if (dateStr == currentDateStr) {
                                    habitStats["isCurrent"] = true
                                } else if (parsedCurrentDate > day) {
                                    skippedKeys.add(dateStr)
                                    lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                    stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                                }
                            }
                        }
                    } else {
                        if (dateStr == currentDateStr) {
                            habitStats["isCurrent"] = true
                        } else if (parsedCurrentDate > day) {
                            skippedKeys.add(dateStr)
                            lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                            stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                        }
                    }
                } else {
                    if (dateStr == currentDateStr) {
                        habitStats["isCurrent"] = true
                    } else if (parsedCurrentDate > day) {
                        skippedKeys.add(dateStr)
                        lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                        stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                    }
                }
            } else if (progressType == PROGRESS_TYPE_INTEGER) {
                // When goalCondition or goal is missing, goalCondition is null, or goal is neither
                // a number nor a numeric string, the method returns before recording anything,
                // including isCurrent, so the current date stays in the caller's denominator.
                if (habit.hasKey("goalCondition") && habit.hasKey("goal")) {
                    val goalCondition = habit.getString("goalCondition") ?: return
                    val goalValue = when (habit.getType("goal")) {
                        ReadableType.Number -> habit.getDouble("goal")
                        ReadableType.String -> habit.getString("goal")?.toDoubleOrNull() ?: return
                        else -> return
                    }
                    // The three conditions share one shape: a value that meets the goal completes
                    // the day, a value that misses it fails any date other than the current one,
                    // and a missing or non-numeric value uses the fallback. A goalCondition
                    // outside GOAL_CONDITION_TYPES records nothing.
                    if (goalCondition == GOAL_CONDITION_TYPES[0]) {
                        if (habit.hasKey("userActivity")) {
                            val act = habit.getMap("userActivity")
                            if (act != null && act.hasKey(dateStr)) {
                                val value = when (act.getType(dateStr)) {
                                    ReadableType.Number -> act.getDouble(dateStr)
                                    ReadableType.String -> act.getString(dateStr)?.toDoubleOrNull()
                                    else -> null
                                }
                                // Example with goal 8: a value of 8 or "8" completes; 7 fails on
                                // any other day; 7 on the current date reaches the fallback and
                                // only marks the day open.
                                if (value != null && value >= goalValue) {
                                    completedKeys.add(dateStr)
                                    lineChartKeysCounts["completedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                    stackBarData[dateStr]?.let { map -> map[DAY_STATUS_COMPLETED] = (map[DAY_STATUS_COMPLETED] ?: 0) + 1 }
                                } else if (value != null && dateStr != currentDateStr) {
                                    failedKeys.add(dateStr)
                                    lineChartKeysCounts["failedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                    stackBarData[dateStr]?.let { map -> map[DAY_STATUS_FAILED] = (map[DAY_STATUS_FAILED] ?: 0) + 1 }
                                } else {
                                    // Reached when the value is null, or when it misses the goal
                                    // on the current date.
                                    if (dateStr == currentDateStr) {
                                        habitStats["isCurrent"] = true
                                    } else if (parsedCurrentDate > day) {
                                        skippedKeys.add(dateStr)
                                        lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                        stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                                    }
                                }
                            } else {
                                if (dateStr == currentDateStr) {
                                    habitStats["isCurrent"] = true
                                } else if (parsedCurrentDate > day) {
                                    skippedKeys.add(dateStr)
                                    lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                    stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                                }
                            }
                        } else {
                            if (dateStr == currentDateStr) {
                                habitStats["isCurrent"] = true
                            } else if (parsedCurrentDate > day) {
                                skippedKeys.add(dateStr)
                                lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                            }
                        }
                    } else if (goalCondition == GOAL_CONDITION_TYPES[1]) {
                        if (habit.hasKey("userActivity")) {
                            val act = habit.getMap("userActivity")
                            if (act != null && act.hasKey(dateStr)) {
                                val value = when (act.getType(dateStr)) {
                                    ReadableType.Number -> act.getDouble(dateStr)
                                    ReadableType.String -> act.getString(dateStr)?.toDoubleOrNull()
                                    else -> null
                                }
                                // less_than is strict: with goal 3, a value of 2 completes and 3
                                // fails.
                                if (value != null && value < goalValue) {
                                    completedKeys.add(dateStr)
                                    lineChartKeysCounts["completedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                    stackBarData[dateStr]?.let { map -> map[DAY_STATUS_COMPLETED] = (map[DAY_STATUS_COMPLETED] ?: 0) + 1 }
                                } else if (value != null && dateStr != currentDateStr) {
                                    failedKeys.add(dateStr)
                                    lineChartKeysCounts["failedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                    stackBarData[dateStr]?.let { map -> map[DAY_STATUS_FAILED] = (map[DAY_STATUS_FAILED] ?: 0) + 1 }
                                } else {
                                    if (dateStr == currentDateStr) {
                                        habitStats["isCurrent"] = true
                                    } else if (parsedCurrentDate > day) {
                                        skippedKeys.add(dateStr)
                                        lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                        stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                                    }
                                }
                            } else {
                                if (dateStr == currentDateStr) {
                                    habitStats["isCurrent"] = true
                                } else if (parsedCurrentDate > day) {
                                    skippedKeys.add(dateStr)
                                    lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                    stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                                }
                            }
                        } else {
                            if (dateStr == currentDateStr) {
                                habitStats["isCurrent"] = true
                            } else if (parsedCurrentDate > day) {
                                skippedKeys.add(dateStr)
                                lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                            }
                        }
                    } else if (goalCondition == GOAL_CONDITION_TYPES[2]) {
                        if (habit.hasKey("userActivity")) {
                            val act = habit.getMap("userActivity")
                            if (act != null && act.hasKey(dateStr)) {
                                val value = when (act.getType(dateStr)) {
                                    ReadableType.Number -> act.getDouble(dateStr)
                                    ReadableType.String -> act.getString(dateStr)?.toDoubleOrNull()
                                    else -> null
                                }
                                // Compared as Doubles, so "5" and 5 both match a goal of 5, while
                                // 5.5 against 5 fails.
                                if (value != null && value == goalValue) {
                                    completedKeys.add(dateStr)
                                    lineChartKeysCounts["completedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                    stackBarData[dateStr]?.let { map -> map[DAY_STATUS_COMPLETED] = (map[DAY_STATUS_COMPLETED] ?: 0) + 1 }
                                } else if (value != null && dateStr != currentDateStr) {
                                    failedKeys.add(dateStr)
                                    lineChartKeysCounts["failedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                    stackBarData[dateStr]?.let { map -> map[DAY_STATUS_FAILED] = (map[DAY_STATUS_FAILED] ?: 0) + 1 }
                                } else {
                                    if (dateStr == currentDateStr) {
                                        habitStats["isCurrent"] = true
                                    } else if (parsedCurrentDate > day) {
                                        skippedKeys.add(dateStr)
                                        lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                        stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                                    }
                                }
                            } else {
                                if (dateStr == currentDateStr) {
                                    habitStats["isCurrent"] = true
                                } else if (parsedCurrentDate > day) {
                                    skippedKeys.add(dateStr)
                                    lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                    stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                                }
                            }
                        } else {
                            if (dateStr == currentDateStr) {
                                habitStats["isCurrent"] = true
                            } else if (parsedCurrentDate > day) {
                                skippedKeys.add(dateStr)
                                lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                            }
                        }
                    }
                }
            } else if (progressType == PROGRESS_TYPE_CHECKLIST) {
                // The day is completed when the array stored under the date has as many elements
                // as checkList. Example with 4 checkList items: an array of 4 completes, 2 fails
                // on any date other than the current one, and 2 on the current date or an empty
                // array on any date goes to the fallback. If checkList is itself empty, an empty
                // array already counts as completed.
                if (habit.hasKey("userActivity") && habit.hasKey("checkList")) {
                    val act = habit.getMap("userActivity")
                    val checklist = habit.getArray("checkList")
                    if (act != null && act.hasKey(dateStr) && checklist != null) {
                        // Only the lengths are compared, not which items the array holds.
                        val actList = act.getArray(dateStr)
                        if (actList != null && actList.size() == checklist.size()) {
                            completedKeys.add(dateStr)
                            lineChartKeysCounts["completedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                            stackBarData[dateStr]?.let { map -> map[DAY_STATUS_COMPLETED] = (map[DAY_STATUS_COMPLETED] ?: 0) + 1 }
                        } else if (actList != null && actList.size() > 0 && dateStr != currentDateStr) {
                            failedKeys.add(dateStr)
                            lineChartKeysCounts["failedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                            stackBarData[dateStr]?.let { map -> map[DAY_STATUS_FAILED] = (map[DAY_STATUS_FAILED] ?: 0) + 1 }
                        } else {
                            if (dateStr == currentDateStr) {
                                habitStats["isCurrent"] = true
                            } else if (parsedCurrentDate > day) {
                                skippedKeys.add(dateStr)
                                lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                            }
                        }
                    } else {
                        if (dateStr == currentDateStr) {
                            habitStats["isCurrent"] = true
                        } else if (parsedCurrentDate > day) {
                            skippedKeys.add(dateStr)
                            lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                            stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                        }
                    }
                } else {
                    if (dateStr == currentDateStr) {
                        habitStats["isCurrent"] = true
                    } else if (parsedCurrentDate > day) {
                        skippedKeys.add(dateStr)
                        lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                        stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                    }
                }
            } else if (progressType == PROGRESS_TYPE_TIMER) {
                // A timer entry is a map whose numeric "value" is compared with the target from
                // getTargetDurationMillis.
                if (habit.hasKey("userActivity")) {
                    val act = habit.getMap("userActivity")
                    if (act != null && act.hasKey(dateStr)) {
                        val tim = act.getMap(dateStr)
                        if (tim != null && tim.hasKey("value") && !tim.isNull("value") && tim.getType("value") == ReadableType.Number) {
                            val value = tim.getInt("value")
                            val targetMillis = getTargetDurationMillis(habit)
                            // Completion needs the stored value to equal the target in
                            // milliseconds exactly. Any other value, including when
                            // getTargetDurationMillis returns null, fails on every day except
                            // today, which stays open.
                            if (targetMillis != null && value == targetMillis) {
                                completedKeys.add(dateStr)
                                lineChartKeysCounts["completedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                stackBarData[dateStr]?.let { map -> map[DAY_STATUS_COMPLETED] = (map[DAY_STATUS_COMPLETED] ?: 0) + 1 }
                            } else if (dateStr != currentDateStr) {
                                failedKeys.add(dateStr)
                                lineChartKeysCounts["failedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                stackBarData[dateStr]?.let { map -> map[DAY_STATUS_FAILED] = (map[DAY_STATUS_FAILED] ?: 0) + 1 }
                            } else {
                                if (dateStr == currentDateStr) {
                                    habitStats["isCurrent"] = true
                                }
                            }
                        } else {
                            // Reached when the entry map has no numeric value; here an earlier
                            // date is skipped rather than failed.
                            if (dateStr == currentDateStr) {
                                habitStats["isCurrent"] = true
                            } else if (parsedCurrentDate > day) {
                                skippedKeys.add(dateStr)
                                lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                            }
                        }
                    } else {
                        if (dateStr == currentDateStr) {
                            habitStats["isCurrent"] = true
                        } else if (parsedCurrentDate > day) {
                            skippedKeys.add(dateStr)
                            lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                            stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                        }
                    }
                } else {
                    if (dateStr == currentDateStr) {
                        habitStats["isCurrent"] = true
                    } else if (parsedCurrentDate > day) {
                        skippedKeys.add(dateStr)
                        lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                        stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                    }
                }
            } else if (progressType == PROGRESS_TYPE_STOPWATCH) {
                // A stopwatch entry is a map of child maps whose timestamp numbers
                // sumSessionTimestamps adds up; the total is then compared with the target in
                // milliseconds.
                if (habit.hasKey("userActivity")) {
                    val act = habit.getMap("userActivity")
                    if (act != null && act.hasKey(dateStr)) {
                        val activity = act.getMap(dateStr)
                        if (activity != null) {
                            val activityValue = sumSessionTimestamps(activity)
                            val timeDurationStr = habit.getString("timeDuration")
                            // A timeDuration that is null, empty or the literal text "null" means
                            // there is no target, which the else branch below handles.
                            if (!timeDurationStr.isNullOrEmpty() && timeDurationStr != "null") {
                                // With a 30-minute target (1800000): children of 1200000 and
                                // 900000 sum to 2100000 and complete the day; 600000 alone fails
                                // on any date other than the current one; 0 uses the fallback. An
                                // unrecognised timeDurationType yields null here, and the day then
                                // gets no status at all.
                                val targetMillis = getTargetDurationMillis(habit)
                                if (targetMillis != null) {
                                    if (activityValue >= targetMillis) {
                                        completedKeys.add(dateStr)
                                        lineChartKeysCounts["completedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                        stackBarData[dateStr]?.let { map -> map[DAY_STATUS_COMPLETED] = (map[DAY_STATUS_COMPLETED] ?: 0) + 1 }
                                    } else if (activityValue > 0 && dateStr != currentDateStr) {
                                        failedKeys.add(dateStr)
                                        lineChartKeysCounts["failedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                        stackBarData[dateStr]?.let { map -> map[DAY_STATUS_FAILED] = (map[DAY_STATUS_FAILED] ?: 0) + 1 }
                                    } else {
                                        if (dateStr == currentDateStr) {
                                            habitStats["isCurrent"] = true
                                        } else if (parsedCurrentDate > day) {
                                            skippedKeys.add(dateStr)
                                            lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                            stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                                        }
                                    }
                                }
                            } else {
                                // Without a target any positive total completes the day, and there
                                // is no failed outcome.
                                if (activityValue > 0) {
                                    completedKeys.add(dateStr)
                                    lineChartKeysCounts["completedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                    stackBarData[dateStr]?.let { map -> map[DAY_STATUS_COMPLETED] = (map[DAY_STATUS_COMPLETED] ?: 0) + 1 }
                                } else {
                                    if (dateStr == currentDateStr) {
                                        habitStats["isCurrent"] = true
                                    } else if (parsedCurrentDate > day) {
                                        skippedKeys.add(dateStr)
                                        lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                        stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                                    }
                                }
                            }
                        } else {
                            if (dateStr == currentDateStr) {
                                habitStats["isCurrent"] = true
                            } else if (parsedCurrentDate > day) {
                                skippedKeys.add(dateStr)
                                lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                                stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                            }
                        }
                    } else {
                        if (dateStr == currentDateStr) {
                            habitStats["isCurrent"] = true
                        } else if (parsedCurrentDate > day) {
                            skippedKeys.add(dateStr)
                            lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                            stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                        }
                    }
                } else {
                    if (dateStr == currentDateStr) {
                        habitStats["isCurrent"] = true
                    } else if (parsedCurrentDate > day) {
                        skippedKeys.add(dateStr)
                        lineChartKeysCounts["skippedKeys"]?.let { map -> map[dateStr] = (map[dateStr] ?: 0) + 1 }
                        stackBarData[dateStr]?.let { map -> map[DAY_STATUS_SKIPPED] = (map[DAY_STATUS_SKIPPED] ?: 0) + 1 }
                    }
                }
            }
        }
    }

    /**
     * Adds the "timestamp" number of each child map in one stopwatch entry. Children for which
     * getMap throws are passed over by the catch, so the rest are still summed, and non-numeric
     * timestamps are skipped. An entry with no usable child gives 0.
     */
    private fun sumSessionTimestamps(stopwatch: ReadableMap): Int {
        var total = 0
        val keys = stopwatch.keySetIterator()
        while (keys.hasNextKey()) {
            val k = keys.nextKey()
            // each k should be a nested map
            if (stopwatch.hasKey(k)) {
                try {
                    val sw = stopwatch.getMap(k)
                    if (sw != null && sw.hasKey("timestamp") && sw.getType("timestamp") == ReadableType.Number) {
                        total += sw.getInt("timestamp")
                    }
                } catch (ignored: Exception) { }
            }
        }
        return total
    }

    /**
     * True when dateStr lies a whole multiple of repeatDays days after startDate. getAllDates
     * never walks a day before startDate, so daysDiff is not negative here. A repeatDays of 0
     * makes % throw ArithmeticException, which ends the whole calculateWeekAnalytics call.
     */
    private fun verifyRepeatDay(startDate: String, dateStr: String, repeatDays: Int, dateFormat: SimpleDateFormat): Boolean {
        val start = dateFormat.parse(startDate) ?: return false
        val date = dateFormat.parse(dateStr) ?: return false
        val diff = date.time - start.time
        // Both ends are local midnights, so rounding to whole days absorbs the hour a
        // daylight-saving change adds or removes; 86400000 ms is one day.
        val daysDiff = Math.round(diff / (1000.0 * 60 * 60 * 24)).toInt()
        // repeatDays 1 schedules every day, since any number % 1 is 0, and a negative repeatDays
        // matches the same days as its absolute value.
        return daysDiff % repeatDays == 0
    }
}
