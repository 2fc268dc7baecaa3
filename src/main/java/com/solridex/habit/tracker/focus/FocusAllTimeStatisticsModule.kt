/*
 * Computes all-time focus-timer statistics for the JavaScript side. calculateAllTimeStatistics
 * moves the work to a new thread, where processAllTimeStatistics walks the session list once. It
 * filters by the selected session types and tag, then adds up totals and per-day, per-month,
 * per-tag and per-weekday sums. From those maps it derives the best day, averages, day streaks and
 * milestones. calculateStreakData separately measures goal days against workdays using completed
 * focus sessions, which skip the type and tag filters. Everything returns as one nested map
 * through the promise, with durations in seconds.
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

/**
 * Exposed to JavaScript under the name from getName. It holds no state between calls, so each
 * request is computed independently.
 */
class FocusAllTimeStatisticsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "FocusAllTimeStatisticsModule"
    }

    companion object {
        /**
         * Maps the session type names JavaScript sends in selectedSessionTypes to the integer
         * codes stored in each session's type field.
         */
        private val FOCUS_SESSION_TYPE = mapOf(
            "focus" to 1,
            "shortBreak" to 2,
            "longBreak" to 3
        )
    }

    /**
     * Returns at once; the promise settles later from a background thread. goalHours and
     * goalMinutes combine into a daily goal, and restDays holds weekday numbers with 0 meaning
     * Sunday.
     */
    @ReactMethod
    fun calculateAllTimeStatistics(
        sessions: ReadableArray,
        selectedSessionTypes: ReadableArray,
        selectedTag: String?,
        goalHours: Int,
        goalMinutes: Int,
        restDays: ReadableArray,
        promise: Promise
    ) {
        // A new Thread is started for each call, so the loop over every session does not run on
        // the calling thread.
        Thread {
            try {
                val result = processAllTimeStatistics(
                    sessions,
                    selectedSessionTypes,
                    selectedTag,
                    goalHours,
                    goalMinutes,
                    restDays
                )
                promise.resolve(result)
            } catch (e: Exception) {
                // Any exception, such as a key read with the wrong type or a missing type key,
                // becomes an ERROR rejection carrying its message.
                promise.reject("ERROR", "Failed to calculate focus all-time statistics: ${e.message}", e)
            }
        }.start()
    }

    private fun processAllTimeStatistics(
        sessions: ReadableArray,
        selectedSessionTypes: ReadableArray,
        selectedTag: String?,
        goalHours: Int,
        goalMinutes: Int,
        restDays: ReadableArray
    ): WritableMap {
        // The formatters are local to this call, so concurrent calls on separate threads never
        // share a SimpleDateFormat. dateFormat and monthFormat use the default time zone, so day
        // and month keys are local dates even though start times are parsed as UTC.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val monthFormat = SimpleDateFormat("yyyy-MM", Locale.getDefault())
        // A start time is tried first with a .SSS millisecond part and then without it; failing
        // both, the session is skipped.
        val utcFormatMillis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        val utcFormatSeconds = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        val calendar = Calendar.getInstance()

        // Names missing from FOCUS_SESSION_TYPE are dropped. If none match, no session reaches the
        // totals, but completed focus sessions still feed the goal data.
        val selectedTypes = mutableSetOf<Int>()
        for (i in 0 until selectedSessionTypes.size()) {
            FOCUS_SESSION_TYPE[selectedSessionTypes.getString(i)]?.let { selectedTypes.add(it) }
        }

        var totalFocusTime = 0
        var totalShortBreakTime = 0
        var totalLongBreakTime = 0
        var totalSessions = 0
        var completedSessions = 0
        var perfectSessions = 0
        var longestSession = 0
        var longestSessionDate: Date? = null
        var firstSession: Date? = null

        var completedFocusSessions = 0
        var completedShortBreakSessions = 0
        var completedLongBreakSessions = 0

        val focusByTag = mutableMapOf<String, Int>()
        val focusByMonth = mutableMapOf<String, Int>()
        val focusByDay = mutableMapOf<String, Int>()
        // Keys 0 to 6 are pre-filled with zero for all three types, so every weekday appears in
        // the output even with no sessions.
        val weekdayBreakdown = mutableMapOf<Int, MutableMap<String, Int>>()
        for (i in 0..6) {
            weekdayBreakdown[i] = mutableMapOf("focus" to 0, "shortBreak" to 0, "longBreak" to 0)
        }
        // Filled before the type and tag filters, so goal tracking counts every completed focus
        // session whatever the screen is filtering on.
        val completedFocusByDay = mutableMapOf<String, Int>()

        for (i in 0 until sessions.size()) {
            // Null entries, sessions without a startTime and unparsable start times are skipped
            // without being counted anywhere.
            val session = sessions.getMap(i) ?: continue
            val startTime = if (session.hasKey("startTime") && !session.isNull("startTime")) session.getString("startTime") else null
            if (startTime == null) continue
            val type = session.getInt("type")
            
            val date = try {
                utcFormatMillis.parse(startTime)
            } catch (e: Exception) {
                try {
                    utcFormatSeconds.parse(startTime)
                } catch (e2: Exception) {
                    null
                }
            }
            
            if (date == null) continue
            val dateKey = dateFormat.format(date)

            // Track focus time specifically for completed sessions for streak calculations
            if (type == FOCUS_SESSION_TYPE["focus"] && session.hasKey("completed") && session.getBoolean("completed")) {
                // The duration prefers actualDuration, falls back to duration, and is 0 when
                // neither key exists.
                val duration = if (session.hasKey("actualDuration") && !session.isNull("actualDuration")) session.getInt("actualDuration") else if (session.hasKey("duration")) session.getInt("duration") else 0
                completedFocusByDay[dateKey] = (completedFocusByDay[dateKey] ?: 0) + duration
            }

            if (!selectedTypes.contains(type)) continue

            // With a specific tag selected, break sessions are dropped entirely. "uncategorized"
            // matches a missing, null or empty tagId.
            if (selectedTag != null && selectedTag != "all") {
                if (type != FOCUS_SESSION_TYPE["focus"]) {
                    continue
                } else {
                    val sessionTagId = if (session.hasKey("tagId") && !session.isNull("tagId")) session.getString("tagId") else null
                    val matchesTag = if (selectedTag == "uncategorized") {
                        sessionTagId == null || sessionTagId.isEmpty()
                    } else {
                        sessionTagId == selectedTag
                    }
                    if (!matchesTag) {
                        continue
                    }
                }
            }

            // Everything from here counts only sessions that passed both filters.
            totalSessions++
            calendar.time = date
            val monthKey = monthFormat.format(date)
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the 0
            // to 6 keys of weekdayBreakdown, with 0 as Sunday.
            val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1

            if (firstSession == null || date.before(firstSession)) {
                firstSession = date
            }

            // A day with only breaks still gets a zero entry. It joins the streak walk and the
            // monthly history, while activeDays filters out such zero days.
            if (!focusByDay.containsKey(dateKey)) focusByDay[dateKey] = 0
            if (!focusByMonth.containsKey(monthKey)) focusByMonth[monthKey] = 0

            val completed = if (session.hasKey("completed")) session.getBoolean("completed") else false
            val interrupted = if (session.hasKey("interrupted")) session.getBoolean("interrupted") else false
            val duration = if (session.hasKey("actualDuration") && !session.isNull("actualDuration")) session.getInt("actualDuration") else if (session.hasKey("duration")) session.getInt("duration") else 0

            if (type == FOCUS_SESSION_TYPE["focus"]) {
                totalFocusTime += duration
                focusByDay[dateKey] = (focusByDay[dateKey] ?: 0) + duration
                focusByMonth[monthKey] = (focusByMonth[monthKey] ?: 0) + duration
                weekdayBreakdown[dayOfWeek]!!["focus"] = (weekdayBreakdown[dayOfWeek]!!["focus"] ?: 0) + duration
                // An absent or null tagId is grouped under "uncategorized"; an empty string stays
                // its own key.
                val tag = if (session.hasKey("tagId") && !session.isNull("tagId")) session.getString("tagId") ?: "uncategorized" else "uncategorized"
                focusByTag[tag] = (focusByTag[tag] ?: 0) + duration
                
                // Strict greater-than keeps the first session in array order among equally long
                // ones.
                if (duration > longestSession) {
                    longestSession = duration
                    longestSessionDate = date
                }
            } else if (type == FOCUS_SESSION_TYPE["shortBreak"]) {
                totalShortBreakTime += duration
                weekdayBreakdown[dayOfWeek]!!["shortBreak"] = (weekdayBreakdown[dayOfWeek]!!["shortBreak"] ?: 0) + duration
            } else if (type == FOCUS_SESSION_TYPE["longBreak"]) {
                totalLongBreakTime += duration
                weekdayBreakdown[dayOfWeek]!!["longBreak"] = (weekdayBreakdown[dayOfWeek]!!["longBreak"] ?: 0) + duration
            }

            // A perfect session is completed and not interrupted; an interrupted session that
            // completes still counts as completed.
            if (completed) {
                completedSessions++
                if (!interrupted) perfectSessions++

                if (type == FOCUS_SESSION_TYPE["focus"]) {
                    completedFocusSessions++
                } else if (type == FOCUS_SESSION_TYPE["shortBreak"]) {
                    completedShortBreakSessions++
                } else if (type == FOCUS_SESSION_TYPE["longBreak"]) {
                    completedLongBreakSessions++
                }
            }
        }

        // Ties keep whichever day the map yields first, which for mutableMapOf is insertion order.
        // With no focus above 0, bestDay stays null and no best-day milestone is written.
        var bestDay: String? = null
        var bestDayTime = 0
        for ((day, time) in focusByDay) {
            if (time > bestDayTime) {
                bestDayTime = time
                bestDay = day
            }
        }

        val activeDays = focusByDay.filterValues { it > 0 }.size
        // Total time, including incomplete sessions, is divided by the count of completed ones
        // using integer division; e.g. 3000 s over 2 completed gives 1500.
        val avgFocusSession = if (completedFocusSessions > 0) totalFocusTime / completedFocusSessions else 0
        val avgShortBreak = if (completedShortBreakSessions > 0) totalShortBreakTime / completedShortBreakSessions else 0
        val avgLongBreak = if (completedLongBreakSessions > 0) totalLongBreakTime / completedLongBreakSessions else 0

        var currentStreak = 0
        var longestStreak = 0
        var streak = 0
        // yyyy-MM-dd keys sort lexically in date order, so the walk visits days in date order.
        val sortedDays = focusByDay.keys.sorted()
        val todayKey = dateFormat.format(Date())

        // A day extends the run when it is exactly one calendar day after the previous key, and
        // otherwise restarts it at 1. For example, keys for the 3rd, 4th and 6th give runs 1, 2, 1
        // and a longest streak of 2.
        for (idx in sortedDays.indices) {
            val day = sortedDays[idx]
            if (idx == 0) {
                streak = 1
            } else {
                val prevDay = sortedDays[idx - 1]
                val currentDate = dateFormat.parse(day)
                val previousDate = dateFormat.parse(prevDay)
                if (currentDate != null && previousDate != null) {
                    calendar.time = previousDate
                    // Adding a day through Calendar handles month and year ends, so the last day
                    // of a month followed by the first of the next continues the run.
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                    if (dateFormat.format(calendar.time) == day) {
                        streak++
                    } else {
                        streak = 1
                    }
                }
            }
            if (streak > longestStreak) longestStreak = streak
            // currentStreak is set only when today itself has an entry, so a run that ended
            // yesterday reports 0.
            if (day == todayKey) currentStreak = streak
        }

        val monthlyHistory = Arguments.createArray()
        // Months are listed oldest first, since yyyy-MM keys sort in date order.
        val sortedMonths = focusByMonth.entries.sortedBy { it.key }
        for ((month, time) in sortedMonths) {
            val monthMap = Arguments.createMap().apply {
                putString("month", month)
                putInt("focusTime", time)
            }
            monthlyHistory.pushMap(monthMap)
        }

        val summary = Arguments.createMap().apply {
            putInt("totalFocusTime", totalFocusTime)
            putInt("totalShortBreakTime", totalShortBreakTime)
            putInt("totalLongBreakTime", totalLongBreakTime)
            putInt("totalSessions", totalSessions)
            putInt("completedSessions", completedSessions)
            putInt("perfectSessions", perfectSessions)
            putInt("activeDays", activeDays)
            putInt("longestSession", longestSession)
            putInt("currentStreak", currentStreak)
            putInt("longestStreak", longestStreak)
            putInt("bestDayTime", bestDayTime)
            putInt("avgFocusSession", avgFocusSession)
            putInt("avgShortBreak", avgShortBreak)
            putInt("avgLongBreak", avgLongBreak)
        }

        val categoryData = Arguments.createMap()
        for ((tag, time) in focusByTag) {
            categoryData.putInt(tag, time)
        }

        val weeklyBreakdown = Arguments.createMap()
        for ((day, data) in weekdayBreakdown) {
            val dayMap = Arguments.createMap()
            for ((type, time) in data) {
                dayMap.putInt(type, time)
            }
            // Weekday numbers become string keys because WritableMap keys are strings.
            weeklyBreakdown.putMap(day.toString(), dayMap)
        }

        val milestones = Arguments.createMap().apply {
            // Milestone timestamps are written back in UTC with milliseconds, the first of the two
            // accepted input forms.
            firstSession?.let { putString("firstSession", utcFormatMillis.format(it)) }
            longestSessionDate?.let {
                putString("longestSessionDate", utcFormatMillis.format(it))
                putString("longestSessionDuration", formatTime(longestSession))
            }
            bestDay?.let {
                putString("bestDayDate", it)
                putString("bestDayTime", formatTime(bestDayTime))
            }
        }
        
        val streakDataMap = calculateStreakData(
            completedFocusByDay,
            goalHours,
            goalMinutes,
            restDays,
            dateFormat,
            calendar
        )
        
        return Arguments.createMap().apply {
            putMap("summary", summary)
            putArray("monthlyHistory", monthlyHistory)
            putMap("categoryData", categoryData)
            putMap("weekdayBreakdownData", weeklyBreakdown)
            putMap("milestones", milestones)
            putMap("streakData", streakDataMap)
        }
    }

    /**
     * Truncates to whole minutes. For example, 5430 s gives 1 h and 1830 s left, so "1h 30m"; 7200
     * gives "2h"; 59 gives "0m".
     */
    private fun formatTime(seconds: Int): String {
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        return when {
            hours == 0 -> "${minutes}m"
            minutes > 0 -> "${hours}h ${minutes}m"
            else -> "${hours}h"
        }
    }

    private fun calculateStreakData(
        completedFocusByDay: Map<String, Int>,
        goalHours: Int,
        goalMinutes: Int,
        restDays: ReadableArray,
        dateFormat: SimpleDateFormat,
        calendar: Calendar
    ): WritableMap {
        // Midnight today in the default time zone is the inclusive end of the workday count.
        val today = Calendar.getInstance()
        today.set(Calendar.HOUR_OF_DAY, 0)
        today.set(Calendar.MINUTE, 0)
        today.set(Calendar.SECOND, 0)
        today.set(Calendar.MILLISECOND, 0)
        val todayTimestamp = today.time

        // Hours and minutes together make the goal, e.g. 1 h 30 min gives 5400 s. A goal of 0
        // counts every workday present; rest days are left out, as from the workday count.
        val goalInSeconds = (goalHours * 60 + goalMinutes) * 60
        val restDaysSet = getRestDaysSet(restDays)
        
        var daysGoalMetInPeriod = 0
        // Reuses the calendar passed in from processAllTimeStatistics, which is finished with it
        // by now; unparsable keys are skipped.
        completedFocusByDay.forEach { (dateKey, focusTime) ->
            calendar.time = dateFormat.parse(dateKey) ?: return@forEach
            if (focusTime >= goalInSeconds && !restDaysSet.contains(calendar.get(Calendar.DAY_OF_WEEK))) {
                daysGoalMetInPeriod++
            }
        }

        var totalWorkdaysInPeriod = 0

        // With no completed focus sessions, both counts stay 0.
        if (completedFocusByDay.isNotEmpty()) {
            // The period runs from the earliest completed-focus day through today. For example, a
            // first day three days ago, with Sunday as the only rest day and none of the four days
            // a Sunday, gives 4 workdays.
            val sortedDays = completedFocusByDay.keys.sorted()
            val firstDayKey = sortedDays.first()
            val firstDayTimestamp = dateFormat.parse(firstDayKey)

            if (firstDayTimestamp != null) {
                val calendarStart = Calendar.getInstance().apply { time = firstDayTimestamp }
                val calendarEnd = Calendar.getInstance().apply { time = todayTimestamp }

                // Both ends sit at midnight, so the loop includes today; a first day later than
                // today leaves the count at 0.
                while (!calendarStart.time.after(calendarEnd.time)) {
                    if (!restDaysSet.contains(calendarStart.get(Calendar.DAY_OF_WEEK))) {
                        totalWorkdaysInPeriod++
                    }
                    calendarStart.add(Calendar.DAY_OF_YEAR, 1)
                }
            }
        }

        return Arguments.createMap().apply {
            putInt("daysGoalMetInPeriod", daysGoalMetInPeriod)
            putInt("totalWorkdaysInPeriod", totalWorkdaysInPeriod)
        }
    }
    
    /**
     * Converts weekday numbers with 0 for Sunday into Calendar constants. 0 becomes SUNDAY (1) and
     * any other n becomes n + 1, so 6 becomes 7, SATURDAY; duplicates collapse in the set.
     */
    private fun getRestDaysSet(restDays: ReadableArray): Set<Int> {
        val restDaysSet = mutableSetOf<Int>()
        for (i in 0 until restDays.size()) {
            val day = restDays.getInt(i)
            val calendarDay = if (day == 0) Calendar.SUNDAY else day + 1
            restDaysSet.add(calendarDay)
        }
        return restDaysSet
    }
}
