/*
 * Computes a year of focus-timer statistics for React Native JS callers and returns them as one
 * nested map. calculateYearStatistics starts a new thread that runs processYearStatistics and
 * settles the promise with its result or an error. processYearStatistics reads the session list
 * once. It turns each UTC start time into local day and month keys, filters by selected types and
 * tag, and adds durations into current-year and previous-year maps and counters. It then derives
 * rates and copies every map into bridge maps. calculateStreakData takes per-day completed-focus
 * totals and, with rest days from getRestDaysSet, counts goal days and workdays for both years.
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
 * Native module for calculating year statistics for Focus timer
 */
class FocusYearStatisticsModule(reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * Maps the type names JS sends in selectedSessionTypes to the integer stored in each
         * session's "type" field. Names not in this table are dropped when the filter set is
         * built, so only these three integers can ever pass the type filter.
         */
        private val FOCUS_SESSION_TYPE = mapOf("focus" to 1, "shortBreak" to 2, "longBreak" to 3)
    }

    /**
     * JS reaches the module through the bridge by this name, so renaming it breaks every JS
     * caller.
     */
    override fun getName(): String {
        return "FocusYearStatisticsModule"
    }

    /**
     * Entry point from JS. The work runs on its own thread so the calling bridge thread returns at
     * once. The promise is settled exactly once: resolved with the map from processYearStatistics,
     * or rejected with code "ERROR" and the exception message.
     */
    @ReactMethod
    fun calculateYearStatistics(
            sessions: ReadableArray,
            selectedSessionTypes: ReadableArray,
            selectedTagId: String?,
            year: Int,
            targetGoal: Int,
            overachieveGoal: Int,
            restDays: ReadableArray,
            promise: Promise
    ) {
        // A new Thread is created for every call, so concurrent calls run in parallel. They share
        // no formatters, calendars or maps, because processYearStatistics builds all of these
        // locally.
        Thread {
                    try {
                        val result =
                                processYearStatistics(
                                        sessions,
                                        selectedSessionTypes,
                                        selectedTagId,
                                        year,
                                        targetGoal,
                                        overachieveGoal,
                                        restDays
                                )
                        promise.resolve(result)
                    } catch (e: Exception) {
                        // Any exception thrown while reading a session map or building the result
                        // ends up here, so a single malformed session rejects the whole call
                        // instead of being skipped.
                        promise.reject(
                                "ERROR",
                                "Failed to calculate focus year statistics: ${e.message}",
                                e
                        )
                    }
                }
                .start()
    }

    /**
     * Needs each session to be a map with an Int "type" and an ISO "startTime". Durations are read
     * the same way throughout: actualDuration when present and non-null, else duration, else 0.
     * Everything happens in one pass over sessions, followed by summary arithmetic and conversion
     * of each Kotlin map into a WritableMap.
     */
    private fun processYearStatistics(
            sessions: ReadableArray,
            selectedSessionTypes: ReadableArray,
            selectedTagId: String?,
            year: Int,
            targetGoal: Int,
            overachieveGoal: Int,
            restDays: ReadableArray
    ): WritableMap {
        // Day and month keys are formatted in the device's default time zone, while the ISO
        // formatters below parse in UTC. So a start of 2024-03-10T23:30:00Z gets the key
        // 2024-03-11 on a device at UTC+2.
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val monthYearFormatter = SimpleDateFormat("yyyy-MM", Locale.getDefault())
        // Also in the default zone, so the year bounds set below are local midnights. The same
        // instance is reused for the bounds and then for every session.
        val calendar = Calendar.getInstance()
        // The quoted 'Z' is matched as a literal character; the UTC zone set here is what makes
        // the parsed instant UTC. A string carrying an offset such as +02:00 matches neither
        // pattern, and that session is skipped.
        val isoFormatter =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
        // Fallback for strings without milliseconds, such as 2024-03-10T23:30:00Z, which the first
        // pattern rejects.
        val isoFormatterNoMs =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }

        // Convert selectedSessionTypes to Set for faster lookup
        val selectedTypesSet = mutableSetOf<Int>()
        // Unknown names are ignored. An empty or all-unknown list therefore leaves the set empty,
        // and every session fails the type check below. Streak data is still filled, because it is
        // collected before that check.
        for (i in 0 until selectedSessionTypes.size()) {
            val typeName = selectedSessionTypes.getString(i)
            val typeValue = FOCUS_SESSION_TYPE[typeName]
            if (typeValue != null) {
                selectedTypesSet.add(typeValue)
            }
        }

        // Initialize data structures
        val currentYearDailyFocus = mutableMapOf<String, Int>()
        // Keys are local "yyyy-MM". An entry exists only for a month with at least one counted
        // session, so months without sessions are absent rather than zero.
        val monthlyData =
                mutableMapOf<String, MutableMap<String, Int>>() // monthKey -> {type -> duration}
        // Maps a tag id to summed focus duration in the selected year. Break sessions never add to
        // it.
        val categoryData = mutableMapOf<String, Int>()
        // Maps a local "yyyy-MM-dd" key to per-type durations and a session count. It covers the
        // selected year only, after type and tag filtering, and unlike currentYearDailyFocus it
        // includes incomplete sessions.
        val dailyData = mutableMapOf<String, MutableMap<String, Int>>()
        // All four quarters are pre-filled, so every key appears in the result even with no
        // sessions. Only focus sessions add to them.
        val seasonalData =
                mutableMapOf(
                        "Q1" to mutableMapOf("focus" to 0, "sessions" to 0),
                        "Q2" to mutableMapOf("focus" to 0, "sessions" to 0),
                        "Q3" to mutableMapOf("focus" to 0, "sessions" to 0),
                        "Q4" to mutableMapOf("focus" to 0, "sessions" to 0)
                )
        // Per-weekday (Sunday=0..Saturday=6) totals for the selected year and the previous year.
        val weekdayBreakdown =
                linkedMapOf<Int, MutableMap<String, Int>>().apply {
                    for (i in 0..6) put(i, mutableMapOf("focus" to 0, "shortBreak" to 0, "longBreak" to 0))
                }
        // Same shape as weekdayBreakdown. It is filled under the same type and tag filters, so the
        // two years can be compared day by day.
        val prevWeekdayBreakdown =
                linkedMapOf<Int, MutableMap<String, Int>>().apply {
                    for (i in 0..6) put(i, mutableMapOf("focus" to 0, "shortBreak" to 0, "longBreak" to 0))
                }
        // Keeps only per-type durations. Unlike monthlyData it has no "sessions" count.
        val prevYearMonthlyData = mutableMapOf<String, MutableMap<String, Int>>()

        // Current year date range (start of year to end of year)
        calendar.set(year, Calendar.JANUARY, 1, 0, 0, 0)
        // Starts end in .000 and ends in .999, so the whole last second of a year is inside it.
        calendar.set(Calendar.MILLISECOND, 0)
        val currentYearStart = calendar.time

        // Both ends are inclusive, because the range checks below use >= and <=.
        calendar.set(year, Calendar.DECEMBER, 31, 23, 59, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        val currentYearEnd = calendar.time

        // Previous year date range (start of year to end of year)
        calendar.set(year - 1, Calendar.JANUARY, 1, 0, 0, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // Previous-year bounds feed only the comparison maps and prevYearFocusTime, which drives
        // the trend.
        val prevYearStart = calendar.time

        calendar.set(year - 1, Calendar.DECEMBER, 31, 23, 59, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        val prevYearEnd = calendar.time

        // Statistics accumulators
        var totalFocusTime = 0
        var totalShortBreakTime = 0
        var totalLongBreakTime = 0
        // Counts every selected, tag-matching session in the year, completed or not. It is the
        // denominator of completionRate.
        var totalSessions = 0
        var completedSessions = 0
        // Completed and not flagged interrupted, so it is always a subset of completedSessions.
        var perfectSessions = 0
        var focusSessionCount = 0
        var shortBreakCount = 0
        var longBreakCount = 0
        var prevYearFocusTime = 0

        // Process sessions in a single pass
        for (i in 0 until sessions.size()) {
            // Null entries in the array are skipped.
            val session = sessions.getMap(i) ?: continue

            // Parse session date
            val startTimeStr =
                    if (session.hasKey("startTime") && !session.isNull("startTime"))
                            session.getString("startTime")
                    else null
            // A missing or null startTime drops the session before anything is counted, including
            // the streak map.
            if (startTimeStr == null) continue

            // Read before any filtering, because it decides the streak check, the type filter and
            // the branch below.
            val type = session.getInt("type")

            // Parse date
            val sessionDate =
                    try {
                        isoFormatter.parse(startTimeStr)
                    } catch (e: Exception) {
                        try {
                            isoFormatterNoMs.parse(startTimeStr)
                        } catch (e: Exception) {
                            null
                        }
                    } ?: continue

            // Local calendar day of the session start. A session that runs past midnight is
            // counted entirely on the day it started.
            val dateKey = dateFormatter.format(sessionDate)

            // Accumulate daily totals of completed focus sessions (regardless of selected
            // types) for the streak data.
            if (type == FOCUS_SESSION_TYPE["focus"] &&
                            session.hasKey("completed") &&
                            session.getBoolean("completed")
            ) {
                // Runs before the type and tag filters. Streaks therefore reflect all completed
                // focus sessions, whatever types or tag the caller is viewing.
                val dur =
                        if (session.hasKey("actualDuration") &&
                                        !session.isNull("actualDuration")
                        ) session.getInt("actualDuration")
                        else if (session.hasKey("duration")) session.getInt("duration") else 0
                currentYearDailyFocus[dateKey] = (currentYearDailyFocus[dateKey] ?: 0) + dur
            }

            // Check if session type is selected
            if (!selectedTypesSet.contains(type)) continue

            // Skip filtered sessions that don't match selected tag
            if (selectedTagId != null && selectedTagId != "all") {
                // Once a specific tag is chosen, every non-focus session is excluded here, even
                // when break types are selected. Break totals and counts then stay zero.
                if (type != FOCUS_SESSION_TYPE["focus"]) continue
                val tagId =
                        if (session.hasKey("tagId") && !session.isNull("tagId"))
                                session.getString("tagId")
                        else null
                val matchesTag =
                        if (selectedTagId == "uncategorized") {
                            // "uncategorized" matches a tagId that is missing, null or empty.
                            tagId == null || tagId.isEmpty()
                        } else {
                            // Any other value needs an exact, case-sensitive match.
                            tagId == selectedTagId
                        }
                if (!matchesTag) continue
            }

            // Get date components
            calendar.time = sessionDate
            // The calendar is overwritten here. The year bounds stay intact only because all four
            // were copied into Date values above, before this loop.
            val monthKey = monthYearFormatter.format(sessionDate)
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives the pre-filled keys
            // 0..6. For example, Wednesday is 4 and becomes 3.
            val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1 // 0 = Sunday
            // MONTH is zero-based, hence the +1. The value is used only to choose the quarter.
            val month = calendar.get(Calendar.MONTH) + 1

            // Current year stats
            if (sessionDate >= currentYearStart && sessionDate <= currentYearEnd) {
                // Initialize month data
                if (!monthlyData.containsKey(monthKey)) {
                    monthlyData[monthKey] =
                            mutableMapOf(
                                    "focus" to 0,
                                    "shortBreak" to 0,
                                    "longBreak" to 0,
                                    "sessions" to 0
                            )
                }

                // Initialize daily data
                if (!dailyData.containsKey(dateKey)) {
                    dailyData[dateKey] =
                            mutableMapOf(
                                    "focus" to 0,
                                    "shortBreak" to 0,
                                    "longBreak" to 0,
                                    "sessions" to 0
                            )
                }

                // Counted before the type switch, for every selected session in the year, whatever
                // its duration.
                totalSessions++
                monthlyData[monthKey]!!["sessions"] = (monthlyData[monthKey]!!["sessions"] ?: 0) + 1
                dailyData[dateKey]!!["sessions"] = (dailyData[dateKey]!!["sessions"] ?: 0) + 1

                // A session without a "completed" key counts as not completed.
                val completed =
                        if (session.hasKey("completed") && session.getBoolean("completed")) 1
                        else 0
                val interrupted =
                        if (session.hasKey("interrupted") && session.getBoolean("interrupted")) 1
                        else 0

                // Get actual duration
                val actualDuration =
                        if (session.hasKey("actualDuration") &&
                                        !session.isNull("actualDuration")
                        )
                                session.getInt("actualDuration")
                        else if (session.hasKey("duration")) session.getInt("duration") else 0

                // Only the three known type values get this far, because the filter set holds
                // nothing else.
                when (type) {
                    FOCUS_SESSION_TYPE["focus"] -> {
                        totalFocusTime += actualDuration
                        monthlyData[monthKey]!!["focus"] =
                                (monthlyData[monthKey]!!["focus"] ?: 0) + actualDuration
                        dailyData[dateKey]!!["focus"] =
                                (dailyData[dateKey]!!["focus"] ?: 0) + actualDuration
                        focusSessionCount++
                        weekdayBreakdown[dayOfWeek]!!["focus"] =
                                (weekdayBreakdown[dayOfWeek]!!["focus"] ?: 0) + actualDuration

                        // Category data per tag
                        val catId =
                                if (session.hasKey("tagId") && !session.isNull("tagId"))
                                        // A tag that is present but empty is kept under the key
                                        // "", while the tag filter above treats an empty tag as
                                        // uncategorized.
                                        session.getString("tagId") ?: "uncategorized"
                                else "uncategorized"

                        // Accumulate time per tag
                        categoryData[catId] = (categoryData[catId] ?: 0) + actualDuration

                        // Seasonal data
                        val quarterKey =
                                when {
                                    // The quarter comes from the local month. For example, a
                                    // session starting on 1 July local time goes to Q3.
                                    month in 1..3 -> "Q1"
                                    month in 4..6 -> "Q2"
                                    month in 7..9 -> "Q3"
                                    else -> "Q4"
                                }
                        seasonalData[quarterKey]!!["focus"] =
                                (seasonalData[quarterKey]!!["focus"] ?: 0) + actualDuration
                        seasonalData[quarterKey]!!["sessions"] =
                                (seasonalData[quarterKey]!!["sessions"] ?: 0) + 1
                    }
                    FOCUS_SESSION_TYPE["shortBreak"] -> {
                        totalShortBreakTime += actualDuration
                        monthlyData[monthKey]!!["shortBreak"] =
                                (monthlyData[monthKey]!!["shortBreak"] ?: 0) + actualDuration
                        dailyData[dateKey]!!["shortBreak"] =
                                (dailyData[dateKey]!!["shortBreak"] ?: 0) + actualDuration
                        shortBreakCount++
                        weekdayBreakdown[dayOfWeek]!!["shortBreak"] =
                                (weekdayBreakdown[dayOfWeek]!!["shortBreak"] ?: 0) + actualDuration
                    }
                    FOCUS_SESSION_TYPE["longBreak"] -> {
                        totalLongBreakTime += actualDuration
                        monthlyData[monthKey]!!["longBreak"] =
                                (monthlyData[monthKey]!!["longBreak"] ?: 0) + actualDuration
                        dailyData[dateKey]!!["longBreak"] =
                                (dailyData[dateKey]!!["longBreak"] ?: 0) + actualDuration
                        longBreakCount++
                        weekdayBreakdown[dayOfWeek]!!["longBreak"] =
                                (weekdayBreakdown[dayOfWeek]!!["longBreak"] ?: 0) + actualDuration
                    }
                }

                // An interrupted session that was completed still raises completionRate, but not
                // perfectSessions.
                if (completed == 1) {
                    completedSessions++
                    if (interrupted == 0) {
                        perfectSessions++
                    }
                }
            }

            // Previous year stats
            if (sessionDate >= prevYearStart && sessionDate <= prevYearEnd) {
                val prevMonthKey = monthYearFormatter.format(sessionDate)

                // Months are created on first use, so an absent month means no previous-year
                // session passed the filters.
                if (!prevYearMonthlyData.containsKey(prevMonthKey)) {
                    prevYearMonthlyData[prevMonthKey] =
                            mutableMapOf("focus" to 0, "shortBreak" to 0, "longBreak" to 0)
                }

                val actualDuration =
                        if (session.hasKey("actualDuration") &&
                                        !session.isNull("actualDuration")
                        )
                                session.getInt("actualDuration")
                        else if (session.hasKey("duration")) session.getInt("duration") else 0

                // Only durations are kept for the previous year. There are no session counts or
                // completion figures.
                when (type) {
                    FOCUS_SESSION_TYPE["focus"] -> {
                        prevYearFocusTime += actualDuration
                        prevYearMonthlyData[prevMonthKey]!!["focus"] =
                                (prevYearMonthlyData[prevMonthKey]!!["focus"] ?: 0) +
                                        actualDuration
                        prevWeekdayBreakdown[dayOfWeek]!!["focus"] =
                                (prevWeekdayBreakdown[dayOfWeek]!!["focus"] ?: 0) + actualDuration
                    }
                    FOCUS_SESSION_TYPE["shortBreak"] -> {
                        prevYearMonthlyData[prevMonthKey]!!["shortBreak"] =
                                (prevYearMonthlyData[prevMonthKey]!!["shortBreak"] ?: 0) +
                                        actualDuration
                        prevWeekdayBreakdown[dayOfWeek]!!["shortBreak"] =
                                (prevWeekdayBreakdown[dayOfWeek]!!["shortBreak"] ?: 0) + actualDuration
                    }
                    FOCUS_SESSION_TYPE["longBreak"] -> {
                        prevYearMonthlyData[prevMonthKey]!!["longBreak"] =
                                (prevYearMonthlyData[prevMonthKey]!!["longBreak"] ?: 0) +
                                        actualDuration
                        prevWeekdayBreakdown[dayOfWeek]!!["longBreak"] =
                                (prevWeekdayBreakdown[dayOfWeek]!!["longBreak"] ?: 0) + actualDuration
                    }
                }
            }
        }

        // Calculate summary statistics

        // Only include time from selected types
        var selectedTime = 0

        // Adds up the current-year totals of the selected types. With focus and short breaks
        // selected and totals of 6000 and 900, selectedTime is 6900.
        if (selectedTypesSet.contains(FOCUS_SESSION_TYPE["focus"])) {
            selectedTime += totalFocusTime
        }
        if (selectedTypesSet.contains(FOCUS_SESSION_TYPE["shortBreak"])) {
            selectedTime += totalShortBreakTime
        }
        if (selectedTypesSet.contains(FOCUS_SESSION_TYPE["longBreak"])) {
            selectedTime += totalLongBreakTime
        }

        // Integer percent, truncated toward zero. Last year 3000 and this year 3600 give 600 * 100
        // / 3000 = 20. When last year has no focus time the change is reported as 0.
        val timeChange =
                if (prevYearFocusTime > 0)
                        ((totalFocusTime - prevYearFocusTime) * 100 / prevYearFocusTime)
                else 0

        // A change of exactly 5 or -5 still counts as "stable"; only values beyond those limits
        // change the direction.
        val changeDirection =
                when {
                    timeChange > 5 -> "up"
                    timeChange < -5 -> "down"
                    else -> "stable"
                }

        // Integer division truncates, so 7 completed out of 9 sessions gives 77.
        val completionRate =
                if (totalSessions > 0) ((completedSessions * 100) / totalSessions) else 0

        // Monthly active calculation (selected types only)
        var activeMonths = 0
        var maxMonthlyTime = 0

        // A month counts as active only if some selected type has time above zero. A month holding
        // only zero-duration sessions has an entry but adds nothing.
        for ((_, data) in monthlyData) {
            var monthSelectedTime = 0
            var hasSelectedActivity = false

            if (selectedTypesSet.contains(FOCUS_SESSION_TYPE["focus"])) {
                val focusVal = data["focus"] ?: 0
                if (focusVal > 0) hasSelectedActivity = true
                monthSelectedTime += focusVal
            }
            if (selectedTypesSet.contains(FOCUS_SESSION_TYPE["shortBreak"])) {
                val shortVal = data["shortBreak"] ?: 0
                if (shortVal > 0) hasSelectedActivity = true
                monthSelectedTime += shortVal
            }
            if (selectedTypesSet.contains(FOCUS_SESSION_TYPE["longBreak"])) {
                val longVal = data["longBreak"] ?: 0
                if (longVal > 0) hasSelectedActivity = true
                monthSelectedTime += longVal
            }

            if (hasSelectedActivity) {
                activeMonths++
            }

            // bestMonthTime is the largest selected-type total among the months. With no months it
            // stays 0.
            if (monthSelectedTime > maxMonthlyTime) {
                maxMonthlyTime = monthSelectedTime
            }
        }

        // Always divides by 12, whatever the year. Five active months give 500 / 12 = 41.
        val activeMonthRate = (activeMonths * 100) / 12
        // Averages over active months only, and includes break time when break types are selected.
        // For example, 6900 over 3 active months gives 2300.
        val avgMonthlyFocus = if (activeMonths > 0) selectedTime / activeMonths else 0
        // Averages per break session, not per month, with integer division.
        val avgShortBreak =
                if (shortBreakCount > 0) totalShortBreakTime / shortBreakCount else 0
        val avgLongBreak = if (longBreakCount > 0) totalLongBreakTime / longBreakCount else 0

        // Calculate streak data
        val streakData: WritableMap =
                calculateStreakData(
                        currentYearDailyFocus,
                        overachieveGoal,
                        restDays,
                        year,
                        dateFormatter,
                        calendar
                )

        // Build result map
        val result = Arguments.createMap()

        // Summary
        val summary = Arguments.createMap()
        // Every summary figure covers the selected year after the type and tag filters. If focus
        // is not selected, totalFocusTime is 0.
        summary.putInt("totalFocusTime", totalFocusTime)
        summary.putInt("totalShortBreakTime", totalShortBreakTime)
        summary.putInt("totalLongBreakTime", totalLongBreakTime)
        summary.putInt("totalSessions", totalSessions)
        summary.putInt("completedSessions", completedSessions)
        summary.putInt("perfectSessions", perfectSessions)
        summary.putInt("completionRate", completionRate)
        summary.putInt("activeMonths", activeMonths)
        summary.putInt("activeMonthsRate", activeMonthRate)
        summary.putInt("bestMonthTime", maxMonthlyTime)
        summary.putInt("averagePerMonth", avgMonthlyFocus)
        summary.putInt("avgShortBreak", avgShortBreak)
        summary.putInt("avgLongBreak", avgLongBreak)
        summary.putInt("focusCount", focusSessionCount)
        summary.putInt("shortBreakCount", shortBreakCount)
        summary.putInt("longBreakCount", longBreakCount)
        result.putMap("summary", summary)

        // Trends
        val trends = Arguments.createMap()
        // A signed whole percent, for example 20 for 20% more focus than the previous year.
        trends.putInt("focusTimeChange", timeChange)
        trends.putString("direction", changeDirection)
        result.putMap("trends", trends)

        // Monthly data
        val monthlyDataWritable = Arguments.createMap()
        // Only months with sessions appear in this map.
        for ((month, data) in monthlyData) {
            val monthData = Arguments.createMap()
            for ((type, value) in data) {
                monthData.putInt(type, value)
            }
            monthlyDataWritable.putMap(month, monthData)
        }
        result.putMap("monthlyData", monthlyDataWritable)

        // Previous year monthly data
        val prevYearMonthlyDataWritable = Arguments.createMap()
        for ((month, data) in prevYearMonthlyData) {
            val monthData = Arguments.createMap()
            for ((type, value) in data) {
                monthData.putInt(type, value)
            }
            prevYearMonthlyDataWritable.putMap(month, monthData)
        }
        // Previous-year months are written under "prevMonthlyData" and carry no "sessions" field.
        result.putMap("prevMonthlyData", prevYearMonthlyDataWritable)

        // Daily data
        val dailyDataWritable = Arguments.createMap()
        // One entry per local day that had at least one counted session in the selected year.
        for ((date, data) in dailyData) {
            val dayData = Arguments.createMap()
            for ((type, value) in data) {
                dayData.putInt(type, value)
            }
            dailyDataWritable.putMap(date, dayData)
        }
        result.putMap("dailyData", dailyDataWritable)

        // Seasonal data
        val seasonalDataWritable = Arguments.createMap()
        // Always four entries, Q1 to Q4, each with "focus" and "sessions".
        for ((season, data) in seasonalData) {
            val seasonData = Arguments.createMap()
            for ((type, value) in data) {
                seasonData.putInt(type, value)
            }
            seasonalDataWritable.putMap(season, seasonData)
        }
        result.putMap("seasonalData", seasonalDataWritable)

        // Category data
        val categoryDataWritable = Arguments.createMap()
        // Keys are the tag ids, plus "uncategorized" for untagged sessions. The values are focus
        // durations.
        for ((categoryId, time) in categoryData) {
            categoryDataWritable.putInt(categoryId, time)
        }
        result.putMap("categoryData", categoryDataWritable)

        // Weekday breakdown
        val weekdayBreakdownWritable = Arguments.createMap()
        for ((dayIndex, data) in weekdayBreakdown) {
            val dayData = Arguments.createMap()
            for ((type, value) in data) {
                dayData.putInt(type, value)
            }
            // The integer weekday becomes a string key, from "0" for Sunday to "6" for Saturday.
            weekdayBreakdownWritable.putMap(dayIndex.toString(), dayData)
        }
        result.putMap("weekdayBreakdownData", weekdayBreakdownWritable)

        // Previous year weekday breakdown
        val prevWeekdayBreakdownWritable = Arguments.createMap()
        for ((dayIndex, data) in prevWeekdayBreakdown) {
            val dayData = Arguments.createMap()
            for ((type, value) in data) {
                dayData.putInt(type, value)
            }
            prevWeekdayBreakdownWritable.putMap(dayIndex.toString(), dayData)
        }
        result.putMap("prevWeekdayBreakdownData", prevWeekdayBreakdownWritable)

        // Streak data
        result.putMap("streakData", streakData)

        return result
    }

    /**
     * Get rest days as a Set of Calendar day-of-week values (Calendar.SUNDAY = 1, etc.) from the
     * JS-side restDays array (Sunday = 0, Monday = 1, ..., Saturday = 6).
     */
    private fun getRestDaysSet(restDays: ReadableArray): Set<Int> {
        val restDaysSet = mutableSetOf<Int>()
        for (i in 0 until restDays.size()) {
            // For example, JS 6 (Saturday) becomes 7, which is Calendar.SATURDAY. A value outside
            // 0..6 is still stored plus one and never matches any day.
            val jsDay = restDays.getInt(i)
            // Convert from JS day (Sunday=0) to Calendar day (Sunday=1)
            restDaysSet.add(if (jsDay == 0) Calendar.SUNDAY else jsDay + 1)
        }
        return restDaysSet
    }

    /**
     * Calculate streak data. Counts workdays whose completed focus reaches overachieveGoal (in
     * minutes) and total workdays (excluding rest days) in the year and in the previous year.
     */
    private fun calculateStreakData(
            dailyData: Map<String, Int>,
            overachieveGoal: Int,
            restDays: ReadableArray,
            year: Int,
            dateFormatter: SimpleDateFormat,
            calendar: Calendar
    ): WritableMap {
        // One set serves both counts, so a rest day is left out of both the goal days and the
        // workday total.
        val restDaysSet = getRestDaysSet(restDays)

        // Filter to current year
        val yearStart = Calendar.getInstance()
        // Fresh calendars in the default zone, matching the local keys that dateFormatter
        // produced. The bounds equal those in processYearStatistics.
        yearStart.set(year, Calendar.JANUARY, 1, 0, 0, 0)
        yearStart.set(Calendar.MILLISECOND, 0)
        val yearEnd = Calendar.getInstance()
        yearEnd.set(year, Calendar.DECEMBER, 31, 23, 59, 59)
        yearEnd.set(Calendar.MILLISECOND, 999)
        val yearStartDate = yearStart.time
        val yearEndDate = yearEnd.time

        // Count workdays with focus time in current year
        var daysGoalMetInPeriod = 0
        // The map holds completed focus from any year, so every entry is parsed again and kept
        // only if it falls in the selected year.
        for ((dateStr, seconds) in dailyData) {
            // Keys parse back to local midnight with the same formatter that produced them. A day
            // counts when it is not a rest day and its total is above zero and reaches the goal.
            val date = dateFormatter.parse(dateStr) ?: continue
            if (date >= yearStartDate && date <= yearEndDate) {
                val dayCal = Calendar.getInstance()
                dayCal.time = date
                val dayOfWeek = dayCal.get(Calendar.DAY_OF_WEEK)
                // With overachieveGoal 25, a day needs at least 1500; a day with 1499 does not
                // count. With a goal of 0, the check for a total above zero still requires some
                // focus that day.
                if (!restDaysSet.contains(dayOfWeek) && seconds > 0 && seconds >= overachieveGoal * 60) {
                    daysGoalMetInPeriod++
                }
            }
        }

        // Count total workdays in current year (excluding rest days)
        val currentCal = Calendar.getInstance()
        // Walks every day from 1 January at local midnight, taking 365 or 366 steps. For example,
        // 2024 with restDays [0, 6] has 366 days minus 104 weekend days, giving 262.
        currentCal.time = yearStartDate
        var totalWorkdaysInPeriod = 0
        while (currentCal.time <= yearEndDate) {
            val dayOfWeek = currentCal.get(Calendar.DAY_OF_WEEK)
            if (!restDaysSet.contains(dayOfWeek)) {
                totalWorkdaysInPeriod++
            }
            // Adding a calendar day keeps the local time of day across daylight-saving changes.
            // The walk therefore stays on midnights and stops right after 31 December.
            currentCal.add(Calendar.DAY_OF_YEAR, 1)
        }

        // Filter to previous year
        val prevYearStart = Calendar.getInstance()
        // The previous year is built the same way, giving inclusive bounds from 1 January at .000
        // to 31 December at .999.
        prevYearStart.set(year - 1, Calendar.JANUARY, 1, 0, 0, 0)
        prevYearStart.set(Calendar.MILLISECOND, 0)
        val prevYearEnd = Calendar.getInstance()
        prevYearEnd.set(year - 1, Calendar.DECEMBER, 31, 23, 59, 59)
        prevYearEnd.set(Calendar.MILLISECOND, 999)
        val prevYearStartDate = prevYearStart.time
        val prevYearEndDate = prevYearEnd.time

        // Count workdays with focus time in previous year
        var prevYearDaysGoalMetInPeriod = 0
        // Same test as for the selected year, applied to the previous year's days in the same map.
        for ((dateStr, seconds) in dailyData) {
            val date = dateFormatter.parse(dateStr) ?: continue
            if (date >= prevYearStartDate && date <= prevYearEndDate) {
                val dayCal = Calendar.getInstance()
                dayCal.time = date
                val dayOfWeek = dayCal.get(Calendar.DAY_OF_WEEK)
                if (!restDaysSet.contains(dayOfWeek) && seconds > 0 && seconds >= overachieveGoal * 60) {
                    prevYearDaysGoalMetInPeriod++
                }
            }
        }

        // Count total workdays in previous year (excluding rest days)
        val prevCurrentCal = Calendar.getInstance()
        prevCurrentCal.time = prevYearStartDate
        var prevYearTotalWorkdaysInPeriod = 0
        // Counts the previous year's workdays by the same walk, so leap years give one extra day.
        while (prevCurrentCal.time <= prevYearEndDate) {
            val dayOfWeek = prevCurrentCal.get(Calendar.DAY_OF_WEEK)
            if (!restDaysSet.contains(dayOfWeek)) {
                prevYearTotalWorkdaysInPeriod++
            }
            prevCurrentCal.add(Calendar.DAY_OF_YEAR, 1)
        }

        // Returns raw counts only; no ratio is computed here.
        val result = Arguments.createMap()
        result.putInt("daysGoalMetInPeriod", daysGoalMetInPeriod)
        result.putInt("totalWorkdaysInPeriod", totalWorkdaysInPeriod)
        result.putInt("prevDaysGoalMetInPeriod", prevYearDaysGoalMetInPeriod)
        result.putInt("prevTotalWorkdaysInPeriod", prevYearTotalWorkdaysInPeriod)

        return result
    }
}
