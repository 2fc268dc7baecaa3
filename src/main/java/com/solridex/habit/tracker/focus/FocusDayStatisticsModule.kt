/*
 * Computes one day's focus-session statistics for JavaScript over the React Native bridge, doing
 * the work on a background thread. calculateDayStatistics passes the raw session array, the
 * selected type names, an optional tag filter and a yyyy-MM-dd date to processDayStatistics. That
 * method walks every session once. For the given day it keeps running totals, counts and extremes,
 * and for the day before it keeps a per-type duration sum. A session is kept only if its start
 * time parses as UTC, its type code is among the selected names mapped through FOCUS_SESSION_TYPE,
 * and it passes any tag filter. The promise resolves with a map holding metrics, per-tag focus
 * time and yesterday's total, or it is rejected on any exception.
 */
package com.solridex.habit.tracker.focus

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * FocusDayStatisticsModule - Native Android implementation of focus day statistics calculation
 */
class FocusDayStatisticsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * Maps the type names sent from JavaScript to the numeric codes found in each session's
         * "type" field; names missing from this map are silently dropped from the selection.
         */
        private val FOCUS_SESSION_TYPE = mapOf(
            "focus" to 1,
            "shortBreak" to 2,
            "longBreak" to 3
        )
    }

    /**
     * The name under which the module is registered and looked up from JavaScript.
     */
    override fun getName(): String {
        return "FocusDayStatisticsModule"
    }

    @ReactMethod
    fun calculateDayStatistics(
        sessions: ReadableArray,
        selectedSessionTypes: ReadableArray,
        selectedTagId: String?,
        currentDate: String,
        promise: Promise
    ) {
        // The work runs on a new thread so that a long session list does not hold up the calling
        // thread; the promise is then either resolved with the result map or rejected from that
        // thread.
        Thread {
            try {
                val result = processDayStatistics(
                    sessions,
                    selectedSessionTypes,
                    selectedTagId,
                    currentDate
                )
                promise.resolve(result)
            } catch (e: Exception) {
                // Any exception lands here, such as getInt on a session that has no "type" key,
                // and its message is folded into the rejection text.
                promise.reject("ERROR", "Failed to calculate focus day statistics: ${e.message}", e)
            }
        }.start()
    }

    private fun processDayStatistics(
        sessions: ReadableArray,
        selectedSessionTypes: ReadableArray,
        selectedTagId: String?,
        currentDate: String
    ): WritableMap {
        // This formatter uses the device's default time zone, so the day boundaries are local
        // midnights, while start times are parsed as UTC; a session at 23:30Z can fall into the
        // next local day in zones east of UTC.
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val calendar = Calendar.getInstance()

        // Date parsing for session filtering
        val isoDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply {
            // The quoted 'Z' is matched as a literal character, not read as a zone, so UTC must be
            // set here or the timestamps would be read as local time.
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val isoDateFormatWithoutMs = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        // Get today and yesterday boundaries
        val currentDateObj = dateFormatter.parse(currentDate) ?: return Arguments.createMap().apply {
            putString("error", "Invalid date format")
        }
        // Calendar.add of one DATE below moves to the next local midnight, so a day can span 23 or
        // 25 hours across a daylight-saving change.
        calendar.time = currentDateObj
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        // Today is the half-open range [todayStart, todayEnd).
        val todayStart = calendar.timeInMillis
        calendar.add(Calendar.DATE, 1)
        val todayEnd = calendar.timeInMillis

        // This restarts from the parsed date and steps back one day, so yesterdayEnd equals
        // todayStart; the two ranges never overlap, and each session counts toward at most one of
        // them.
        calendar.time = currentDateObj
        calendar.add(Calendar.DATE, -1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        val yesterdayStart = calendar.timeInMillis
        calendar.add(Calendar.DATE, 1)
        val yesterdayEnd = calendar.timeInMillis

        // Convert selected session types to set
        val selectedTypesSet = mutableSetOf<Int>()
        // For example, ["focus","longBreak","pomodoro"] gives {1, 3}; an empty array gives an
        // empty set, which skips every session and leaves all metrics at zero.
        for (i in 0 until selectedSessionTypes.size()) {
            val typeString = selectedSessionTypes.getString(i)
            val typeValue = FOCUS_SESSION_TYPE[typeString]
            if (typeValue != null) {
                selectedTypesSet.add(typeValue)
            }
        }

        // Track statistics
        val categoryData = mutableMapOf<String, Int>()
        var totalFocusTime = 0
        var totalShortBreakTime = 0
        var totalLongBreakTime = 0
        var completedSessions = 0
        var totalSessions = 0
        var perfectSessions = 0

        var longestFocus = 0
        var longestShortBreak = 0
        var longestLongBreak = 0
        // Int.MAX_VALUE acts as a sentinel so that the first session of a type replaces it; the
        // sentinel is turned back into 0 after the loop if that type never appeared.
        var shortestFocus = Int.MAX_VALUE
        var shortestShortBreak = Int.MAX_VALUE
        var shortestLongBreak = Int.MAX_VALUE

        var focusCount = 0
        var shortBreakCount = 0
        var longBreakCount = 0

        var yesterdayFocusTime = 0
        var yesterdayShortBreakTime = 0
        var yesterdayLongBreakTime = 0

        // Process sessions
        for (i in 0 until sessions.size()) {
            val session = sessions.getMap(i) ?: continue
            // A session with a missing or null startTime is skipped before its type is read.
            val startTimeStr = if (session.hasKey("startTime") && !session.isNull("startTime")) {
                session.getString("startTime")
            } else null

            if (startTimeStr != null) {
                val sessionType = session.getInt("type")

                // Parse session date
                val sessionDate = try {
                    isoDateFormat.parse(startTimeStr)
                } catch (e: Exception) {
                    try {
                        isoDateFormatWithoutMs.parse(startTimeStr)
                    } catch (e2: Exception) {
                        null
                    }
                } ?: continue

                // Check if session type is selected
                if (!selectedTypesSet.contains(sessionType)) continue

                // Filter by selected category (tagId)
                if (selectedTagId != null && selectedTagId != "all") {
                    // A tag filter other than null or "all" drops every break session before both
                    // the today and yesterday branches, so the break totals stay zero even when
                    // break types are selected.
                    if (sessionType != FOCUS_SESSION_TYPE["focus"]) continue

                    val tagId = if (session.hasKey("tagId") && !session.isNull("tagId")) {
                        session.getString("tagId")
                    } else null

                    // "uncategorized" keeps focus sessions whose tagId is absent, null or empty;
                    // any other filter value must equal tagId exactly.
                    if (selectedTagId == "uncategorized") {
                        if (tagId != null && tagId.isNotEmpty()) continue
                    } else {
                        if (tagId != selectedTagId) continue
                    }
                }

                val sessionTime = sessionDate.time

                // Today's calculations
                if (sessionTime >= todayStart && sessionTime < todayEnd) {
                    totalSessions++

                    val completed = session.hasKey("completed") && session.getBoolean("completed")
                    // A missing key counts as false for both flags.
                    val interrupted = session.hasKey("interrupted") && session.getBoolean("interrupted")

                    // This prefers actualDuration, falls back to duration, and otherwise uses 0;
                    // for example {actualDuration: null, duration: 1500} gives 1500.
                    val actualDuration = if (session.hasKey("actualDuration") && !session.isNull("actualDuration")) {
                        session.getInt("actualDuration")
                    } else if (session.hasKey("duration")) {
                        session.getInt("duration")
                    } else {
                        0
                    }

                    when (sessionType) {
                        FOCUS_SESSION_TYPE["focus"] -> {
                            totalFocusTime += actualDuration
                            focusCount++

                            if (actualDuration > longestFocus) longestFocus = actualDuration
                            if (actualDuration < shortestFocus) shortestFocus = actualDuration

                            // Category data
                            val tagId = if (session.hasKey("tagId") && !session.isNull("tagId")) {
                                // For grouping, a missing or null tagId becomes "uncategorized",
                                // but an empty string is kept under its own key.
                                session.getString("tagId") ?: "uncategorized"
                            } else "uncategorized"

                            // Sums focus time per tag; two "work" sessions of 1500 and 900 give
                            // work → 2400.
                            categoryData[tagId] = (categoryData[tagId] ?: 0) + actualDuration
                        }
                        FOCUS_SESSION_TYPE["shortBreak"] -> {
                            totalShortBreakTime += actualDuration
                            shortBreakCount++

                            if (actualDuration > longestShortBreak) longestShortBreak = actualDuration
                            if (actualDuration < shortestShortBreak) shortestShortBreak = actualDuration
                        }
                        FOCUS_SESSION_TYPE["longBreak"] -> {
                            totalLongBreakTime += actualDuration
                            longBreakCount++

                            if (actualDuration > longestLongBreak) longestLongBreak = actualDuration
                            if (actualDuration < shortestLongBreak) shortestLongBreak = actualDuration
                        }
                    }

                    // Completion is counted across every selected type, breaks included; a perfect
                    // session is a completed one that was not interrupted.
                    if (completed) {
                        completedSessions++
                        if (!interrupted) {
                            perfectSessions++
                        }
                    }
                }

                // Yesterday's calculations
                if (sessionTime >= yesterdayStart && sessionTime < yesterdayEnd) {
                    // Uses the same duration fallback as the today branch.
                    val duration = if (session.hasKey("actualDuration") && !session.isNull("actualDuration")) {
                        session.getInt("actualDuration")
                    } else if (session.hasKey("duration")) {
                        session.getInt("duration")
                    } else {
                        0
                    }

                    when (sessionType) {
                        FOCUS_SESSION_TYPE["focus"] -> yesterdayFocusTime += duration
                        FOCUS_SESSION_TYPE["shortBreak"] -> yesterdayShortBreakTime += duration
                        FOCUS_SESSION_TYPE["longBreak"] -> yesterdayLongBreakTime += duration
                    }
                }
            }
        }

        // Calculate derived metrics
        if (shortestFocus == Int.MAX_VALUE) shortestFocus = 0
        if (shortestShortBreak == Int.MAX_VALUE) shortestShortBreak = 0
        if (shortestLongBreak == Int.MAX_VALUE) shortestLongBreak = 0

        // Integer division truncates, so 3 focus sessions totalling 4000 give 1333; a count of
        // zero gives 0 instead of dividing.
        val averageSession = if (focusCount > 0) totalFocusTime / focusCount else 0
        val avgShortBreak = if (shortBreakCount > 0) totalShortBreakTime / shortBreakCount else 0
        val avgLongBreak = if (longBreakCount > 0) totalLongBreakTime / longBreakCount else 0
        // The percentage is truncated, so 2 completed out of 3 gives 66.
        val completionRate = if (totalSessions > 0) (completedSessions * 100) / totalSessions else 0

        // Calculate yesterday's total based on selected types
        var finalYesterdayTotalTime = 0
        // Each yesterday sum is added only when its type is selected; the !! cannot fail because
        // these keys are constants in FOCUS_SESSION_TYPE.
        if (selectedTypesSet.contains(FOCUS_SESSION_TYPE["focus"]!!)) {
            finalYesterdayTotalTime += yesterdayFocusTime
        }
        if (selectedTypesSet.contains(FOCUS_SESSION_TYPE["shortBreak"]!!)) {
            finalYesterdayTotalTime += yesterdayShortBreakTime
        }
        if (selectedTypesSet.contains(FOCUS_SESSION_TYPE["longBreak"]!!)) {
            finalYesterdayTotalTime += yesterdayLongBreakTime
        }

        // Build result maps
        val metricsMap = Arguments.createMap().apply {
            putInt("totalFocusTime", totalFocusTime)
            putInt("totalShortBreakTime", totalShortBreakTime)
            putInt("totalLongBreakTime", totalLongBreakTime)
            putInt("totalSessions", totalSessions)
            putInt("completedSessions", completedSessions)
            putInt("perfectSessions", perfectSessions)
            putInt("averageSession", averageSession)
            putInt("focusCount", focusCount)
            putInt("shortBreakCount", shortBreakCount)
            putInt("longBreakCount", longBreakCount)
            putInt("longestFocus", longestFocus)
            putInt("longestShortBreak", longestShortBreak)
            putInt("longestLongBreak", longestLongBreak)
            putInt("shortestFocus", shortestFocus)
            putInt("shortestShortBreak", shortestShortBreak)
            putInt("shortestLongBreak", shortestLongBreak)
            putInt("avgShortBreak", avgShortBreak)
            putInt("avgLongBreak", avgLongBreak)
            putInt("completionRate", completionRate)
        }

        // The keys are tag ids as given plus possibly "uncategorized"; the map is empty when no
        // focus session fell on the day.
        val categoryDataMap = Arguments.createMap().apply {
            categoryData.forEach { (category, time) ->
                putInt(category, time)
            }
        }

        // The resolved shape is {metrics, categoryData, yesterdayTotal}, with every value an Int
        // in the unit the sessions carry.
        val resultMap = Arguments.createMap()
        resultMap.putMap("metrics", metricsMap)
        resultMap.putMap("categoryData", categoryDataMap)
        resultMap.putInt("yesterdayTotal", finalYesterdayTotalTime)

        return resultMap
    }
}
