/*
 * Computes a week of focus-timer statistics for the React Native side from an array of session
 * maps, and hands the result back through a Promise on a background thread.
 * calculateWeekStatistics is the bridge entry point and delegates to processWeekStatistics. That
 * method makes one pass over the sessions, filling per-day maps for the chosen week and the week
 * before it, plus a separate per-day total of completed focus time. It then derives totals,
 * averages and trends, and passes that unfiltered per-day total to calculateStreakData for goal
 * counts. All state lives in locals of a single call, so separate calls share nothing.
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
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Native module exposed to JavaScript under the name returned by getName; it holds no fields
 * besides the React context.
 */
class FocusWeekStatisticsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Maps the JavaScript session type names to the integer "type" values stored on each session.
     * Any selected name not in this map is ignored, so it selects nothing.
     */
    companion object {
        // Session type values
        private val FOCUS_SESSION_TYPE = mapOf(
            "focus" to 1,
            "shortBreak" to 2,
            "longBreak" to 3
        )
    }

    override fun getName(): String {
        return "FocusWeekStatisticsModule"
    }

    @ReactMethod
    fun calculateWeekStatistics(
        sessions: ReadableArray,
        selectedSessionTypes: ReadableArray,
        tagFilter: String?,
        weekStart: String,
        weekEnd: String,
        goal: Int,
        restDays: ReadableArray,
        promise: Promise
    ) {
        // Each call runs on a new plain thread so the pass over sessions does not block the bridge
        // thread; the promise is settled from that thread, either with the result map or with a
        // rejection.
        Thread {
            try {
                val result = processWeekStatistics(
                    sessions, selectedSessionTypes, tagFilter,
                    weekStart, weekEnd, goal, restDays
                )
                promise.resolve(result)
            } catch (e: Exception) {
                // Any exception in processing, including a ParseException from
                // SimpleDateFormat.parse on an unparseable weekStart or weekEnd, ends up here as a
                // rejection with code "ERROR".
                promise.reject("ERROR", "Failed to calculate focus week statistics: ${e.message}", e)
            }
        }.start()
    }

    /**
     * Expects weekStart and weekEnd as day strings in "yyyy-MM-dd" form and session startTime
     * values as UTC ISO strings with or without milliseconds. The result map has the keys summary,
     * trends, dailyData, prevDailyData, qualityData, categoryData, streakData and three top-level
     * counts.
     */
    private fun processWeekStatistics(
        sessions: ReadableArray,
        selectedSessionTypes: ReadableArray,
        tagFilter: String?,
        weekStart: String,
        weekEnd: String,
        goal: Int,
        restDays: ReadableArray
    ): WritableMap {
        // Day keys and the week bounds use the device's default time zone, while session start
        // times are parsed as UTC, so a session is bucketed by its local calendar day.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // One Calendar instance is reused for all the boundary arithmetic below and is then passed
        // on to calculateStreakData.
        val calendar = Calendar.getInstance()
        
        // Try multiple date formats
        val dateFormats = listOf(
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply {
                // The literal 'Z' in the pattern is not parsed as a zone, so setting UTC here is
                // what makes a trailing Z mean UTC.
                timeZone = TimeZone.getTimeZone("UTC")
            },
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        )
        
        // The elvis branch returns an error map instead of statistics only when parse yields null;
        // a malformed string throws instead.
        val startDate = format.parse(weekStart) ?: return Arguments.createMap().apply {
            putString("error", "Invalid date format")
        }
        val endDate = format.parse(weekEnd) ?: return Arguments.createMap().apply {
            putString("error", "Invalid date format")
        }
        
        // The week end is widened to 23:59:59.999 so that sessions on the last day count.
        calendar.time = endDate
        // Any time of day in the parsed end date is overwritten, so the range always ends at the
        // last millisecond of the weekEnd day.
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        val endDateWithTime = calendar.time
        
        // The previous week is the current range shifted back one calendar week, with the start at
        // midnight of weekStart minus seven days.
        calendar.time = startDate
        calendar.add(Calendar.WEEK_OF_YEAR, -1)
        val prevWeekStart = calendar.time
        
        // The previous week's end is derived from the widened end, so it also reaches the last
        // millisecond of its day.
        calendar.time = endDateWithTime
        calendar.add(Calendar.WEEK_OF_YEAR, -1)
        val prevWeekEnd = calendar.time

        // Track filtered session types (selected by user)
        val selectedTypes = mutableSetOf<Int>()
        // Turns the selected type names into their integer values; unknown names are dropped and
        // duplicates collapse in the set.
        for (i in 0 until selectedSessionTypes.size()) {
            val typeStr = selectedSessionTypes.getString(i)
            FOCUS_SESSION_TYPE[typeStr]?.let { selectedTypes.add(it) }
        }

        // categoryFocusData sums focus durations per tag, dailyData and qualityData hold per-day
        // buckets for the current week, and prevWeekDailyData holds per-day buckets for the week
        // before.
        val categoryFocusData = mutableMapOf<String, Int>() // mapped by tagId for focus sessions
        val dailyData = mutableMapOf<String, MutableMap<String, Int>>()
        val qualityData = mutableMapOf<String, MutableMap<String, Int>>()
        val prevWeekDailyData = mutableMapOf<String, MutableMap<String, Int>>()
        // dailyData24h is keyed by day over every parsed date, not only the two weeks, and holds
        // only completed focus durations; it feeds calculateStreakData.
        val dailyData24h = mutableMapOf<String, Int>() // total focus time from ALL sessions

        val sessionTypes = FOCUS_SESSION_TYPE

        // These accumulators only receive sessions that pass the type and tag filters and fall
        // inside the matching week.
        var totalFocusTime = 0
        var totalBreakTime = 0
        var totalShortBreakTime = 0
        var totalLongBreakTime = 0
        var totalSessions = 0
        var completedSessions = 0
        var focusSessionCount = 0
        var shortBreakSessionCount = 0
        var longBreakSessionCount = 0
        var perfectSessions = 0
        var prevWeekFocusTime = 0
        var prevWeekShortBreakTime = 0
        var prevWeekLongBreakTime = 0

        for (i in 0 until sessions.size()) {
            // A null entry in the array is skipped rather than failing the call.
            val session = sessions.getMap(i) ?: continue
            
            // A session that has no startTime key, or has one set to null, is skipped entirely and
            // counts nowhere, including in the streak data.
            val startTime = if (session.hasKey("startTime") && !session.isNull("startTime")) {
                session.getString("startTime")
            } else {
                null
            }
            
            if (startTime == null) continue
            
            val type = session.getInt("type")
            
            // Try parsing with multiple formats
            var date: Date? = null
            // Formats are tried in order; for a string without milliseconds the first pattern
            // throws, the exception is swallowed, and the second one parses it.
            for (sdf in dateFormats) {
                try {
                    date = sdf.parse(startTime)
                    if (date != null) break
                } catch (e: Exception) {
                    // Continue to next format
                }
            }
            // A start time that matches neither pattern drops the session.
            if (date == null) continue
            
            val dayKey = format.format(date)

            // Track focus time across ALL sessions (regardless of session type filter or tag filter)
            val focusTypeValue = sessionTypes["focus"]
            // This runs before the type and tag filters, so completed focus sessions feed the
            // streak totals even when the user has deselected focus or picked another tag.
            if (type == focusTypeValue) {
                val completed = session.hasKey("completed") && session.getBoolean("completed")
                if (completed) {
                    // Duration precedence, used again below: a non-null actualDuration wins, then
                    // duration, else 0.
                    val duration = if (session.hasKey("actualDuration") && !session.isNull("actualDuration")) {
                        session.getInt("actualDuration")
                    } else if (session.hasKey("duration")) {
                        session.getInt("duration")
                    } else {
                        0
                    }
                    dailyData24h[dayKey] = (dailyData24h[dayKey] ?: 0) + duration
                }
            }

            // Filter by selected session types
            if (type !in selectedTypes) continue

            // Filter by tag if selected (only applies to focus sessions)
            if (tagFilter != null && tagFilter != "all") {
                // Only filter focus sessions by tag
                val typeMatch = sessionTypes["focus"]
                // When a specific tag is chosen, only focus sessions can pass; every break session
                // is dropped by the else branch.
                if (typeMatch != null && type == typeMatch) {
                    val tagId = when {
                        session.hasKey("tagId") && !session.isNull("tagId") -> session.getString("tagId")
                        else -> null
                    }
                    
                    // Check if tag matches the filter
                    val tagMatches = when (tagFilter) {
                        "uncategorized" -> tagId == null || tagId.isEmpty()
                        else -> tagId == tagFilter
                    }
                    
                    // With filter "uncategorized", a focus session passes when its tagId is
                    // missing, null or empty; otherwise the tagId must equal the filter exactly.
                    if (!tagMatches) continue
                } else {
                    // Non-focus sessions can't be filtered by tag
                    continue
                }
            }

            // Process current week data
            if (date >= startDate && date <= endDateWithTime) {
                // The bucket for a day is created on its first qualifying session, so days with no
                // such session never appear in dailyData or qualityData.
                if (!dailyData.containsKey(dayKey)) {
                    dailyData[dayKey] = mutableMapOf(
                        "focus" to 0,
                        "shortBreak" to 0,
                        "longBreak" to 0,
                        "completed" to 0
                    )
                }
                if (!qualityData.containsKey(dayKey)) {
                    qualityData[dayKey] = mutableMapOf(
                        "completed" to 0,
                        "interrupted" to 0,
                        "total" to 0
                    )
                }

                // totalSessions counts every filtered session in the week whatever its type; it is
                // the denominator of completionRate.
                totalSessions++
                qualityData[dayKey]!!["total"] = qualityData[dayKey]!!["total"]!! + 1

                // A missing completed or interrupted key reads as false.
                val completed = session.hasKey("completed") && session.getBoolean("completed")
                val interrupted = session.hasKey("interrupted") && session.getBoolean("interrupted")
                val duration = if (session.hasKey("actualDuration") && !session.isNull("actualDuration")) {
                    session.getInt("actualDuration")
                } else if (session.hasKey("duration")) {
                    session.getInt("duration")
                } else {
                    0
                }

                when {
                    // Focus sessions - ONLY focus duration
                    type == sessionTypes["focus"] -> {
                        // Each type branch adds the duration to its own total, its daily slot and
                        // its session count; a type outside the map matches no branch.
                        totalFocusTime += duration
                        dailyData[dayKey]!!["focus"] = dailyData[dayKey]!!["focus"]!! + duration
                        focusSessionCount++
                        
                        // Focus session - track for category (tagId used only for categorization)
                        val tagId = when {
                            // A missing or null tagId is grouped under "uncategorized"; an empty
                            // string stays its own key, unlike in the tag filter above.
                            !session.hasKey("tagId") || session.isNull("tagId") -> "uncategorized"
                            else -> session.getString("tagId") ?: "uncategorized"
                        }
                        categoryFocusData[tagId] = (categoryFocusData[tagId] ?: 0) + duration
                    }
                    // Short break sessions
                    type == sessionTypes["shortBreak"] -> {
                        totalShortBreakTime += duration
                        dailyData[dayKey]!!["shortBreak"] = dailyData[dayKey]!!["shortBreak"]!! + duration
                        shortBreakSessionCount++
                    }
                    // Long break sessions
                    type == sessionTypes["longBreak"] -> {
                        totalLongBreakTime += duration
                        dailyData[dayKey]!!["longBreak"] = dailyData[dayKey]!!["longBreak"]!! + duration
                        longBreakSessionCount++
                    }
                }

                // Quality buckets: completed and not interrupted counts as "completed", while
                // completed but interrupted and not completed both count as "interrupted".
                // dailyData "completed" counts every completed session either way.
                if (completed) {
                    completedSessions++
                    if (!interrupted) {
                        perfectSessions++
                        qualityData[dayKey]!!["completed"] = qualityData[dayKey]!!["completed"]!! + 1
                    } else {
                        qualityData[dayKey]!!["interrupted"] = qualityData[dayKey]!!["interrupted"]!! + 1
                    }
                    dailyData[dayKey]!!["completed"] = dailyData[dayKey]!!["completed"]!! + 1
                } else {
                    qualityData[dayKey]!!["interrupted"] = qualityData[dayKey]!!["interrupted"]!! + 1
                }
            }

            // Process previous week data for trends
            if (date >= prevWeekStart && date <= prevWeekEnd) {
                // The previous week goes through the same filters but only records durations per
                // type; it does not count sessions or quality.
                if (!prevWeekDailyData.containsKey(dayKey)) {
                    prevWeekDailyData[dayKey] = mutableMapOf(
                        "focus" to 0,
                        "shortBreak" to 0,
                        "longBreak" to 0
                    )
                }

                // Uses the same duration precedence as the current week, so the comparison between
                // the two weeks is like for like.
                val duration = if (session.hasKey("actualDuration") && !session.isNull("actualDuration")) {
                    session.getInt("actualDuration")
                } else if (session.hasKey("duration")) {
                    session.getInt("duration")
                } else {
                    0
                }

                when {
                    // These previous-week totals feed the percentage change in timeChange.
                    type == sessionTypes["focus"] -> {
                        prevWeekFocusTime += duration
                        prevWeekDailyData[dayKey]!!["focus"] = prevWeekDailyData[dayKey]!!["focus"]!! + duration
                    }
                    type == sessionTypes["shortBreak"] -> {
                        prevWeekShortBreakTime += duration
                        prevWeekDailyData[dayKey]!!["shortBreak"] = prevWeekDailyData[dayKey]!!["shortBreak"]!! + duration
                    }
                    type == sessionTypes["longBreak"] -> {
                        prevWeekLongBreakTime += duration
                        prevWeekDailyData[dayKey]!!["longBreak"] = prevWeekDailyData[dayKey]!!["longBreak"]!! + duration
                    }
                }
            }
        }

        // Calculate total focus time based on selected session types
        var filteredTotalFocusTime = 0
        var filteredPrevWeekFocusTime = 0

        // Include focus time if focus session type is selected
        if (selectedTypes.contains(sessionTypes["focus"])) {
            // Sessions of unselected types were skipped in the loop, so their totals are zero; the
            // filtered totals come to the sum of the three per-type totals.
            filteredTotalFocusTime = totalFocusTime
            filteredPrevWeekFocusTime = prevWeekFocusTime
        } else {
            filteredTotalFocusTime = 0
            filteredPrevWeekFocusTime = 0
        }

        // Add short break time if short break session type is selected
        if (selectedTypes.contains(sessionTypes["shortBreak"])) {
            filteredTotalFocusTime += totalShortBreakTime
            filteredPrevWeekFocusTime += prevWeekShortBreakTime
        }

        // Add long break time if long break session type is selected
        if (selectedTypes.contains(sessionTypes["longBreak"])) {
            filteredTotalFocusTime += totalLongBreakTime
            filteredPrevWeekFocusTime += prevWeekLongBreakTime
        }

        // The percentage change is computed in integer arithmetic that truncates toward zero: 3000
        // last week and 3600 now gives (600 * 100) / 3000 = 20. With nothing last week it is 100
        // if there is any time now, else 0.
        val timeChange = if (filteredPrevWeekFocusTime > 0) {
            ((filteredTotalFocusTime - filteredPrevWeekFocusTime) * 100) / filteredPrevWeekFocusTime
        } else if (filteredTotalFocusTime > 0) 100 else 0

        // Changes within plus or minus 5 percent count as stable, so 5 stays "stable" while 6 is
        // "up".
        val trendDirection = when {
            timeChange > 5 -> "up"
            timeChange < -5 -> "down"
            else -> "stable"
        }

        // Integer percentage: 7 completed of 9 sessions gives 700 / 9 = 77.
        val completionRate = if (totalSessions > 0) (completedSessions * 100) / totalSessions else 0
        // averageSession is the mean focus duration only, truncated; break sessions do not affect
        // it.
        val avgFocusSession = if (focusSessionCount > 0) totalFocusTime / focusSessionCount else 0
        
        // totalBreakTime should always be the sum of short and long breaks
        totalBreakTime = totalShortBreakTime + totalLongBreakTime

        // Count active days and find the best day, using only the selected session types
        var activeDays = 0
        // A day counts as active only if some selected type has positive time on it, so a day
        // holding only zero-length sessions is not active. bestDayTime is the largest per-day sum
        // over the selected types.
        var bestDayTime = 0
        for ((_, data) in dailyData) {
            var daySum = 0
            var hasRelevantSessions = false
            
            if (selectedTypes.contains(sessionTypes["focus"])) {
                val focusTime = data["focus"] ?: 0
                daySum += focusTime
                if (focusTime > 0) hasRelevantSessions = true
            }
            if (selectedTypes.contains(sessionTypes["shortBreak"])) {
                val shortBreakTime = data["shortBreak"] ?: 0
                daySum += shortBreakTime
                if (shortBreakTime > 0) hasRelevantSessions = true
            }
            if (selectedTypes.contains(sessionTypes["longBreak"])) {
                val longBreakTime = data["longBreak"] ?: 0
                daySum += longBreakTime
                if (longBreakTime > 0) hasRelevantSessions = true
            }
            
            // activeDays is the divisor of avgPerDay in the result.
            if (hasRelevantSessions) {
                activeDays++
            }
            
            if (daySum > bestDayTime) bestDayTime = daySum
        }
        
        // Break averages divide by the count of that break type only and return 0 when there were
        // none.
        val avgShortBreakSession = if (shortBreakSessionCount > 0) totalShortBreakTime / shortBreakSessionCount else 0
        val avgLongBreakSession = if (longBreakSessionCount > 0) totalLongBreakTime / longBreakSessionCount else 0

        // Calculate streak data
        val streakData = calculateStreakData(dailyData24h, goal, restDays, format, calendar, weekStart, weekEnd)

        // The summary holds totals, counts and averages; the per-day maps are copied key by key
        // into bridge maps, because a WritableMap cannot take a Kotlin map directly.
        return Arguments.createMap().apply {
            // statistics summary
            putMap("summary", Arguments.createMap().apply {
                putInt("totalFocusTime", totalFocusTime)
                putInt("totalBreakTime", totalBreakTime)
                putInt("totalShortBreakTime", totalShortBreakTime)
                putInt("totalLongBreakTime", totalLongBreakTime)
                putInt("totalSessions", totalSessions)
                putInt("completedSessions", completedSessions)
                putInt("perfectSessions", perfectSessions)
                putInt("completionRate", completionRate)
                putInt("averageSession", avgFocusSession)
                putInt("activeDays", activeDays)
                putInt("bestDayTime", bestDayTime)
                // avgPerDay divides the selected-type total by active days, not by seven: 9000
                // over 3 active days gives 3000.
                putInt("avgPerDay", if (activeDays > 0) filteredTotalFocusTime / activeDays else 0)
                putInt("avgShortBreak", avgShortBreakSession)
                putInt("avgLongBreak", avgLongBreakSession)
                putInt("focusCount", focusSessionCount)
                putInt("shortBreakCount", shortBreakSessionCount)
                putInt("longBreakCount", longBreakSessionCount)
            })
            // trend data
            putMap("trends", Arguments.createMap().apply {
                putInt("timeChange", timeChange)
                putString("direction", trendDirection)
            })
            // daily data
            putMap("dailyData", Arguments.createMap().apply {
                // Day keys are the "yyyy-MM-dd" strings from format, and each day map carries the
                // slot names set when the bucket was created.
                for ((day, data) in dailyData) {
                    val dayMap = Arguments.createMap()
                    for ((key, value) in data) {
                        dayMap.putInt(key, value)
                    }
                    putMap(day, dayMap)
                }
            })
            // previous week data
            putMap("prevDailyData", Arguments.createMap().apply {
                for ((day, data) in prevWeekDailyData) {
                    val dayMap = Arguments.createMap()
                    for ((key, value) in data) {
                        dayMap.putInt(key, value)
                    }
                    putMap(day, dayMap)
                }
            })
            // quality data
            putMap("qualityData", Arguments.createMap().apply {
                for ((day, data) in qualityData) {
                    val dayMap = Arguments.createMap()
                    for ((key, value) in data) {
                        dayMap.putInt(key, value)
                    }
                    putMap(day, dayMap)
                }
            })
            // category focus data
            putMap("categoryData", Arguments.createMap().apply {
                // Category keys are raw tagId strings plus "uncategorized", each paired with
                // summed focus duration.
                for ((tag, time) in categoryFocusData) {
                    putInt(tag, time)
                }
            })
            // session counts
            putInt("focusCount", focusSessionCount)
            // These three counts repeat the ones in summary at the top level of the result.
            putInt("shortBreakCount", shortBreakSessionCount)
            putInt("longBreakCount", longBreakSessionCount)
            // streak data (calculated for week period only)
            putMap("streakData", streakData)
        }
    }

    /**
     * Counts the workdays (days not listed in restDays) between weekStart and weekEnd inclusive,
     * and between the same range shifted back seven days. For each range it also counts how many
     * of those days reach the goal (in minutes) with completed focus time. The input is the
     * unfiltered per-day focus map, in seconds.
     */
    private fun calculateStreakData(
        dailyData: Map<String, Int>,
        goal: Int,
        restDays: ReadableArray,
        format: SimpleDateFormat,
        calendar: Calendar,
        weekStart: String,
        weekEnd: String
    ): WritableMap {
        // Parse rest days (0-6 format, Sunday=0)
        val restDaysSet = mutableSetOf<Int>()
        for (i in 0 until restDays.size()) {
            val restDay = restDays.getInt(i)
            // Convert JavaScript day (0=Sunday) to Calendar day (1=Sunday, 2=Monday, etc.)
            val calendarDay = if (restDay == 0) Calendar.SUNDAY else restDay + 1
            // JavaScript day numbers 0 to 6 (0 = Sunday) become Calendar constants 1 to 7, so 1
            // (Monday) becomes Calendar.MONDAY, which is 2.
            restDaysSet.add(calendarDay)
        }

        // Parse week date range
        val startDate = format.parse(weekStart) ?: Date()
        // Falling back to the current date only matters if parse returns null;
        // processWeekStatistics has already parsed these same strings by the time it calls this.
        val endDate = format.parse(weekEnd) ?: Date()

        // Calculate days in current week
        val currentWeekCalendar = Calendar.getInstance().apply { time = startDate }
        // The goal-met and workday counters for the current range, filled by the loop below.
        var currentDaysGoalMet = 0
        var currentTotalWorkdays = 0

        // The walk starts at midnight of weekStart and continues while the date is not after
        // midnight of weekEnd, so both end days are included; a seven-day range visits seven
        // dates.
        while (!currentWeekCalendar.time.after(endDate)) {
            val dayOfWeek = currentWeekCalendar.get(Calendar.DAY_OF_WEEK)
            if (!restDaysSet.contains(dayOfWeek)) {
                currentTotalWorkdays++
                val dateStr = format.format(currentWeekCalendar.time)
                // Looks up the day's completed focus total by the same "yyyy-MM-dd" key that
                // processWeekStatistics used for dailyData24h.
                val totalSeconds = dailyData[dateStr] ?: 0
                // A workday is met when its completed focus total is above zero and reaches the goal.
                if (totalSeconds > 0 && totalSeconds >= goal * 60) {
                    currentDaysGoalMet++
                }
            }
            // Stepping by DAY_OF_YEAR rolls over month and year ends correctly.
            currentWeekCalendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        // Calculate days in previous week
        val prevWeekStart = Calendar.getInstance().apply {
            // This previous range is shifted by seven days, matching the one-week shift used for
            // the trend comparison.
            time = startDate
            add(Calendar.DAY_OF_YEAR, -7)
        }
        // Because the end stays at midnight, the inclusive comparison in the loop below still
        // covers the last day of the shifted range.
        val prevWeekEnd = Calendar.getInstance().apply {
            time = endDate
            add(Calendar.DAY_OF_YEAR, -7)
        }
        
        // The walk uses a copy, so prevWeekStart keeps its value while the loop advances.
        val prevWeekCalendar = Calendar.getInstance().apply { time = prevWeekStart.time }
        var prevDaysGoalMet = 0
        var prevTotalWorkdays = 0
        
        // Same workday and goal test as for the current range; with a goal of 25 a day needs at
        // least 1500 in dailyData, and with a goal of 0 any positive total counts.
        while (!prevWeekCalendar.time.after(prevWeekEnd.time)) {
            val dayOfWeek = prevWeekCalendar.get(Calendar.DAY_OF_WEEK)
            if (!restDaysSet.contains(dayOfWeek)) {
                prevTotalWorkdays++
                val dateStr = format.format(prevWeekCalendar.time)
                val totalSeconds = dailyData[dateStr] ?: 0
                if (totalSeconds > 0 && totalSeconds >= goal * 60) {
                    prevDaysGoalMet++
                }
            }
            prevWeekCalendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        // Workday totals count every non-rest day in each range whether or not it has data, so a
        // range with every weekday marked as rest reports 0 of 0.
        return Arguments.createMap().apply {
            putInt("daysGoalMetInPeriod", currentDaysGoalMet)
            putInt("totalWorkdaysInPeriod", currentTotalWorkdays)
            putInt("prevDaysGoalMetInPeriod", prevDaysGoalMet)
            putInt("prevTotalWorkdaysInPeriod", prevTotalWorkdays)
        }
    }
}
