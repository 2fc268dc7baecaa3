/*
 * Computes one habit's per-day progress for a requested date range and for the same range one year
 * earlier, then resolves a React Native promise with the result. calculateIndividualYearAnalytics
 * parses the dates and limits each range to the habit's own start and end. It then walks each
 * range day by day, passing every day accepted by HabitProgressCalculator.matchesDayType to
 * prepareValue or prepareLastValue. Both helpers update one shared mutable map, obj, and call
 * HabitProgressCalculator.classifyProgress with different key names, lists and checklists, so the
 * two ranges never write to the same fields. Finally the counters, checklists and day lists are
 * copied into a WritableMap.
 */
package com.solridex.habit.tracker.habits

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class IndividualHabitYearModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks up this module by this name.
     */
    override fun getName() = "IndividualHabitYearModule"

    /**
     * Prepares data for a day of the requested range
     */
    private fun prepareValue(
        habit: ReadableMap,
        key: String,
        completed: MutableList<String>,
        failed: MutableList<String>,
        skipped: MutableList<String>,
        date: Date,
        currentDate: Date,
        currentDateStr: String,
        obj: MutableMap<String, Any>,
        thisWeekChecklist: MutableMap<String, Int>,
        sdf: SimpleDateFormat
    ) {
        // currentCount counts every matching day in the range, while count counts only days up to
        // currentDate; e.g. a daily habit over 01/01–10/01 with current date 05/01 ends with
        // currentCount 10 and count 5.
        obj["currentCount"] = (obj["currentCount"] as? Int ?: 0) + 1

        if (date <= currentDate) {
            obj["count"] = (obj["count"] as? Int ?: 0) + 1
        }
        // The key names passed here route classifyProgress's writes into the current-range fields
        // of obj, as opposed to the "last…" fields used by prepareLastValue.
        HabitProgressCalculator.classifyProgress(
            habit, key, completed, failed, skipped, date, currentDate,
            currentDateStr, obj, thisWeekChecklist, "thisWeek", "thisWeekUnit",
            "thisWeekSessions", "isCurrent", sdf
        )
    }

    /**
     * Prepares data for a day of the range one year earlier
     */
    private fun prepareLastValue(
        habit: ReadableMap,
        key: String,
        lastCompleted: MutableList<String>,
        lastFailed: MutableList<String>,
        lastSkipped: MutableList<String>,
        date: Date,
        currentDate: Date,
        currentDateStr: String,
        obj: MutableMap<String, Any>,
        lastWeekChecklist: MutableMap<String, Int>,
        habitStartDate: Date,
        sdf: SimpleDateFormat
    ) {
        // The earlier range keeps only the up-to-currentDate count; it has no counterpart to
        // currentCount.
        if (date <= currentDate) {
            obj["lastWeekCount"] = (obj["lastWeekCount"] as? Int ?: 0) + 1
        }
        HabitProgressCalculator.classifyProgress(
            habit, key, lastCompleted, lastFailed, lastSkipped, date, currentDate,
            currentDateStr, obj, lastWeekChecklist, "lastWeek", "lastWeekUnit",
            "lastWeekSessions", "isLastCurrent", sdf
        )
    }

    /**
     * Work runs on a new Thread so the bridge call returns at once; the promise is settled from
     * that thread on every path: resolved, rejected for bad input, or rejected in the catch.
     */
    @ReactMethod
    fun calculateIndividualYearAnalytics(
        habit: ReadableMap,
        yearStart: String,
        yearEnd: String,
        currentDate: String,
        totalCheckbox: Int,
        promise: Promise
    ) {
        Thread {
            try {
                // One formatter per call, used only by this thread; its dd/MM/yyyy pattern is both
                // the expected input format and the format of the day keys written to the lists.
                val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)

                val yearStartDate = sdf.parse(yearStart)
                val yearEndDate = sdf.parse(yearEnd)
                // DateFormat.parse(String) throws ParseException on unparseable text, so such
                // input ends in the catch with code "ERROR" rather than in the null check below.
                val currentDateParsed = sdf.parse(currentDate)

                if (yearStartDate == null || yearEndDate == null || currentDateParsed == null) {
                    promise.reject("INVALID_DATE", "Invalid date format")
                    return@Thread
                }

                // Same range shifted one year back
                val cal = Calendar.getInstance()
                cal.time = yearStartDate
                // Calendar shifts 29 February to 28 February when stepping back a year, e.g.
                // 29/02/2024 becomes 28/02/2023.
                cal.add(Calendar.YEAR, -1)
                val lastYearStart = cal.time

                cal.time = yearEndDate
                cal.add(Calendar.YEAR, -1)
                val lastYearEnd = cal.time

                // Parse habit dates
                val startDateStr = habit.getString("startDate")
                // A missing startDate yields null here and the call is rejected with
                // INVALID_HABIT.
                val habitStartDate = startDateStr?.let { sdf.parse(it) }

                if (habitStartDate == null) {
                    promise.reject("INVALID_HABIT", "Habit start date missing")
                    return@Thread
                }

                val endDateStr = habit.getString("endDate")
                // Without an endDate the habit is treated as running to 31 December of the
                // device's current year; the instance keeps the current time of day, so 31
                // December itself still compares as within range against the midnight dates from
                // parse.
                val endDate = if (endDateStr.isNullOrEmpty()) {
                    val defaultEndDate = Calendar.getInstance()
                    defaultEndDate.set(Calendar.MONTH, Calendar.DECEMBER)
                    defaultEndDate.set(Calendar.DAY_OF_MONTH, 31)
                    defaultEndDate.time
                } else {
                    sdf.parse(endDateStr)
                }

                // Initialize data structures
                val completed = mutableListOf<String>()
                val failed = mutableListOf<String>()
                val skipped = mutableListOf<String>()
                val lastCompleted = mutableListOf<String>()
                val lastFailed = mutableListOf<String>()
                val lastSkipped = mutableListOf<String>()

                // obj is shared by both loops and by classifyProgress; every key starts with a
                // typed value so the safe casts in the helpers and the output step find an Int or
                // Boolean.
                val obj = mutableMapOf<String, Any>(
                    "thisWeek" to 0,
                    "lastWeek" to 0,
                    "count" to 0,
                    "lastWeekCount" to 0,
                    "thisWeekUnit" to 0,
                    "lastWeekUnit" to 0,
                    "isCurrent" to false,
                    "currentCount" to 0,
                    "isLastCurrent" to false,
                    "thisWeekSessions" to 0,
                    "lastWeekSessions" to 0
                )
                val thisWeekChecklist: MutableMap<String, Int> = mutableMapOf()
                val lastWeekChecklist: MutableMap<String, Int> = mutableMapOf()

                // Process the requested range
                val calIterate = Calendar.getInstance()
                // Iteration starts at the later of range start and habit start and stops at the
                // earlier of range end and habit end; e.g. range 01/01/2024–31/12/2024 with habit
                // start 15/03/2024 walks 15/03/2024 to 31/12/2024. If the habit starts after the
                // range ends, the loop never runs and the lists stay empty.
                calIterate.time = maxOf(yearStartDate, habitStartDate)
                val endIterate = minOf(yearEndDate, endDate)

                // The inclusive comparison means the last day of the range is processed.
                while (calIterate.time <= endIterate) {
                    // The formatted day is the key that classifyProgress receives and that ends up
                    // in the result lists.
                    val key = sdf.format(calIterate.time)

                    // Check if this day matches the habit's repeat pattern
                    val matchesDayType =
                        HabitProgressCalculator.matchesDayType(habit, calIterate.time, startDateStr, sdf)

                    if (matchesDayType) {
                        prepareValue(
                            habit, key, completed, failed, skipped, calIterate.time,
                            currentDateParsed, currentDate, obj, thisWeekChecklist, sdf
                        )
                    }
                    // Adding one DAY_OF_YEAR moves to the next calendar day and rolls over month
                    // and year boundaries.
                    calIterate.add(Calendar.DAY_OF_YEAR, 1)
                }

                // Process the same range one year earlier
                calIterate.time = maxOf(lastYearStart, habitStartDate)
                val lastYearEndIterate = minOf(lastYearEnd, endDate)

                while (calIterate.time <= lastYearEndIterate) {
                    val key = sdf.format(calIterate.time)

                    // Check if this day matches the habit's repeat pattern
                    val matchesDayType =
                        HabitProgressCalculator.matchesDayType(habit, calIterate.time, startDateStr, sdf)

                    if (matchesDayType) {
                        prepareLastValue(
                            habit, key, lastCompleted, lastFailed, lastSkipped, calIterate.time,
                            currentDateParsed, currentDate, obj, lastWeekChecklist, habitStartDate, sdf
                        )
                    }
                    calIterate.add(Calendar.DAY_OF_YEAR, 1)
                }

                // Build result map using WritableMap API
                val map = Arguments.createMap()

                // Build obj map using WritableMap API
                val objMap = Arguments.createMap()
                // Values are read back with safe casts and zero or false defaults, so a missing or
                // differently typed entry cannot throw here.
                objMap.putInt("thisWeek", obj["thisWeek"] as? Int ?: 0)
                objMap.putInt("lastWeek", obj["lastWeek"] as? Int ?: 0)
                objMap.putInt("count", obj["count"] as? Int ?: 0)
                objMap.putInt("lastWeekCount", obj["lastWeekCount"] as? Int ?: 0)
                // Unit totals are read as Number so either an Int or a Double stored by
                // classifyProgress converts to Double.
                objMap.putDouble("thisWeekUnit", (obj["thisWeekUnit"] as? Number)?.toDouble() ?: 0.0)
                objMap.putDouble("lastWeekUnit", (obj["lastWeekUnit"] as? Number)?.toDouble() ?: 0.0)
                objMap.putBoolean("isCurrent", obj["isCurrent"] as? Boolean ?: false)
                objMap.putInt("currentCount", obj["currentCount"] as? Int ?: 0)
                objMap.putBoolean("isLastCurrent", obj["isLastCurrent"] as? Boolean ?: false)
                objMap.putInt("thisWeekSessions", obj["thisWeekSessions"] as? Int ?: 0)
                objMap.putInt("lastWeekSessions", obj["lastWeekSessions"] as? Int ?: 0)

                // Add thisWeekChecklist
                val thisChecklistMap = Arguments.createMap()
                // Checklists are copied entry by entry because a Kotlin map cannot be put into a
                // WritableMap directly.
                thisWeekChecklist.forEach { (k, v) -> thisChecklistMap.putInt(k, v) }
                objMap.putMap("thisWeekChecklist", thisChecklistMap)

                // Add lastWeekChecklist
                val lastChecklistMap = Arguments.createMap()
                lastWeekChecklist.forEach { (k, v) -> lastChecklistMap.putInt(k, v) }
                objMap.putMap("lastWeekChecklist", lastChecklistMap)

                // Add all fields to result map
                map.putMap("obj", objMap)
                // maxCount is always 0 in this result.
                map.putInt("maxCount", 0)

                // Add completed list
                val completedArray = Arguments.createArray()
                completed.forEach { completedArray.pushString(it) }
                map.putArray("completed", completedArray)

                // Add failed list
                val failedArray = Arguments.createArray()
                failed.forEach { failedArray.pushString(it) }
                map.putArray("failed", failedArray)

                // Add skipped list
                val skippedArray = Arguments.createArray()
                skipped.forEach { skippedArray.pushString(it) }
                map.putArray("skipped", skippedArray)

                // Add lastCompleted list
                val lastCompletedArray = Arguments.createArray()
                lastCompleted.forEach { lastCompletedArray.pushString(it) }
                map.putArray("lastCompleted", lastCompletedArray)

                // Add lastFailed list
                val lastFailedArray = Arguments.createArray()
                lastFailed.forEach { lastFailedArray.pushString(it) }
                map.putArray("lastFailed", lastFailedArray)

                // Add lastSkipped list
                val lastSkippedArray = Arguments.createArray()
                lastSkipped.forEach { lastSkippedArray.pushString(it) }
                map.putArray("lastSkipped", lastSkippedArray)

                map.putBoolean("updated", true)

                // The result map carries obj, six day-key arrays, maxCount and the updated flag.
                promise.resolve(map)
            } catch (e: Exception) {
                // Any exception thrown during the work, including ParseException from parse,
                // rejects the promise with code "ERROR" and the exception's message.
                promise.reject("ERROR", e.message, e)
            }
        }.start()
    }
}
