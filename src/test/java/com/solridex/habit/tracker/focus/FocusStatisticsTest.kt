/*
 * Checks the focus statistics native modules for day, week, month, year and all-time ranges by
 * calling them as JavaScript would and comparing their resolved maps. Sessions are JavaScript maps
 * where type 1 is focus, 2 a short break and 3 a long break, with durations in seconds and ISO
 * start instants. Each test seeds sessions inside the range and in the period before it, so
 * totals, trends, per-day and per-month breakdowns and goal streaks can be checked against the
 * comparison period. The last test expects the code ERROR when a range date does not parse.
 */
package com.solridex.habit.tracker.focus

import com.solridex.habit.tracker.ReactTestApp
import com.solridex.habit.tracker.assertEntries
import com.solridex.habit.tracker.at
import com.solridex.habit.tracker.jsArray
import com.solridex.habit.tracker.jsMap
import com.solridex.habit.tracker.result
import com.solridex.habit.tracker.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sessions start at midday UTC, so their local day is the same in any device time zone up to ±11 h. */
@RunWith(RobolectricTestRunner::class)
class FocusStatisticsTest {
    /**
     * By default a session is uninterrupted, untagged and has no actual duration. When actual is
     * given it replaces duration in the totals: 1000 planned and 900 actual counts as 900.
     */
    private fun session(type: Int, start: String, duration: Int, completed: Boolean, interrupted: Boolean = false, tagId: String? = null, actual: Int? = null) =
        jsMap("type" to type, "startTime" to start, "duration" to duration, "actualDuration" to actual,
            "completed" to completed, "interrupted" to interrupted, "tagId" to tagId)

    private val focusAndShort = jsArray("focus", "shortBreak")
    /**
     * The expected per-day or per-month shape, with zeros for the kinds not given.
     */
    private fun dayData(focus: Int, shortBreak: Int = 0, longBreak: Int = 0) = mapOf("focus" to focus, "shortBreak" to shortBreak, "longBreak" to longBreak)

    /** Monday 4 March 2024 and the Sunday before it, the last day of the previous week. */
    private val mondaySessions = jsArray(
        session(1, "2024-03-04T11:00:00.000Z", 1500, true, tagId = "work"),
        session(1, "2024-03-04T12:00:00Z", 1000, true, interrupted = true, actual = 900),
        session(2, "2024-03-04T12:40:00.000Z", 300, false),
        session(1, "2024-03-03T12:00:00.000Z", 1200, true),
        session(3, "2024-03-03T12:30:00.000Z", 600, true))

    @Test
    fun dayStatisticsSumTheSelectedSessionsOfTheDayAndYesterday() {
        // A null tag keeps every session. The date picks the day, and the day before supplies
        // yesterdayTotal.
        val r = settle { ReactTestApp.module<FocusDayStatisticsModule>("FocusDayStatisticsModule")
            .calculateDayStatistics(mondaySessions, focusAndShort, null, "2024-03-04", it) }.result

        // Focus is 1500 + 900 = 2400 over three sessions. Two are completed, and only one of those
        // is uninterrupted, so one is perfect. The average is 2400 / 2 = 1200, and completion 2/3
        // truncates to 66.
        assertEntries(mapOf("totalFocusTime" to 2400, "totalShortBreakTime" to 300, "totalLongBreakTime" to 0,
            "totalSessions" to 3, "completedSessions" to 2, "perfectSessions" to 1, "averageSession" to 1200,
            "focusCount" to 2, "shortBreakCount" to 1, "longestFocus" to 1500, "shortestFocus" to 900,
            "avgShortBreak" to 300, "completionRate" to 66), r["metrics"])
        // The untagged session's 900 is filed under uncategorized.
        assertEquals(mapOf("work" to 1500, "uncategorized" to 900), r["categoryData"])
        // Only Sunday's focus counts here; its long break is not added.
        assertEquals(1200, r["yesterdayTotal"])
    }

    @Test
    fun weekStatisticsCompareWithTheWholePreviousWeek() {
        // Rest days Friday and Saturday
        val r = settle { ReactTestApp.module<FocusWeekStatisticsModule>("FocusWeekStatisticsModule")
            .calculateWeekStatistics(mondaySessions, focusAndShort, "all", "2024-03-04", "2024-03-10", 0, jsArray(5, 6), it) }.result

        // bestDayTime and avgPerDay of 2700 add the short break to Monday's 2400 of focus, with a
        // single active day.
        assertEntries(mapOf("totalFocusTime" to 2400, "totalBreakTime" to 300, "totalSessions" to 3, "completedSessions" to 2,
            "perfectSessions" to 1, "completionRate" to 66, "averageSession" to 1200, "activeDays" to 1,
            "bestDayTime" to 2700, "avgPerDay" to 2700), r["summary"])
        // The previous week keeps only Sunday's focus, because long breaks are not among the
        // selected kinds.
        assertEquals(mapOf("2024-03-03" to dayData(1200)), r["prevDailyData"])
        // (2700 - 1200) * 100 / 1200
        assertEquals(mapOf("timeChange" to 125, "direction" to "up"), r["trends"])
        // dailyData adds a completed count to the per-day shape.
        assertEquals(mapOf("2024-03-04" to dayData(2400, 300) + ("completed" to 2)), r["dailyData"])
        assertEquals(mapOf("2024-03-04" to mapOf("completed" to 1, "interrupted" to 2, "total" to 3)), r["qualityData"])
        // Rest days Friday and Saturday leave five workdays in each week. With goal 0, a workday
        // with focus meets it: Monday this week and Sunday the week before.
        assertEquals(mapOf("daysGoalMetInPeriod" to 1, "totalWorkdaysInPeriod" to 5, "prevDaysGoalMetInPeriod" to 1,
            "prevTotalWorkdaysInPeriod" to 5), r["streakData"])
    }

    @Test
    fun monthStatisticsCompareWithTheWholeCalendarMonthBefore() {
        // June holds a tagged focus on the Monday, an interrupted focus and an unfinished long
        // break on the Wednesday, plus two May focus sessions.
        val sessions = jsArray(
            session(1, "2024-06-03T12:00:00.000Z", 1800, true, tagId = "work"),
            session(1, "2024-06-05T12:00:00Z", 1200, true, interrupted = true),
            session(3, "2024-06-05T12:40:00.000Z", 900, false),
            // May 31st (Friday) belongs to the month before June
            session(1, "2024-05-31T12:00:00.000Z", 1500, true),
            session(1, "2024-05-15T12:00:00.000Z", 600, true))

        // Weeks start on Monday; rest days Sunday and Saturday
        val r = settle { ReactTestApp.module<FocusMonthStatisticsModule>("FocusMonthStatisticsModule")
            .calculateMonthStatistics(sessions, jsArray("focus", "longBreak"), null, "2024-06-01", "2024-06-30", 1, 30, jsArray(0, 6), it) }.result

        // Focus is 1800 + 1200 = 3000. The best day, the Wednesday, is 1200 + 900 long break =
        // 2100, and averagePerDay is (1800 + 2100) / 2 = 1950. Two active days out of 30 truncates
        // to 6%.
        assertEntries(mapOf("totalFocusTime" to 3000, "totalLongBreakTime" to 900, "totalSessions" to 3, "completedSessions" to 2,
            "perfectSessions" to 1, "completionRate" to 66, "activeDays" to 2, "activeDaysRate" to 6, "bestDayTime" to 2100,
            "bestWeekTime" to 3000, "averagePerDay" to 1950), r["summary"])
        // The previous period is all of May, including its last day.
        assertEquals(mapOf("2024-05-31" to dayData(1500), "2024-05-15" to dayData(600)), r["prevDailyData"])
        // (3900 - 2100) * 100 / 2100
        assertEquals(mapOf("timeChange" to 85, "direction" to "up"), r["trends"])
        // weeklyData is keyed by the Monday that starts each week and holds focus only: 1800 +
        // 1200.
        assertEquals(mapOf("2024-06-03" to 3000), r["weeklyData"])
        // Weekday keys run from 0 for Sunday to 6 for Saturday, so key 5 holds the previous
        // month's Friday session.
        assertEquals(dayData(1500), r.at("prevWeekdayBreakdownData", "5"))
        // Key 3, the Wednesday, keeps the long break as a kind of its own.
        assertEquals(dayData(1200, longBreak = 900), r.at("weekdayBreakdownData", "3"))
        // The interrupted completed focus and the unfinished long break give total 2, completed 1
        // and perfect 0.
        assertEquals(mapOf("total" to 2, "completed" to 1, "perfect" to 0), r.at("qualityData", "2024-06-05"))
        // With Sunday and Saturday as rest days, June has 20 workdays and May has 23, and two
        // workdays in each month had focus.
        assertEquals(mapOf("daysGoalMetInPeriod" to 2, "totalWorkdaysInPeriod" to 20, "prevDaysGoalMetInPeriod" to 2,
            "prevTotalWorkdaysInPeriod" to 23), r["streakData"])
    }

    @Test
    fun yearStatisticsKeepTheSelectedTagAndCompareWithTheYearBefore() {
        val sessions = jsArray(
            session(1, "2024-02-12T12:00:00.000Z", 1500, true, tagId = "work"),
            session(1, "2024-05-15T12:00:00Z", 900, true, interrupted = true, tagId = "work"),
            session(1, "2024-05-16T12:00:00.000Z", 700, false, tagId = "study"),
            session(2, "2024-05-15T12:30:00.000Z", 300, true),
            session(1, "2023-07-10T12:00:00.000Z", 1200, true, tagId = "work"))

        // Tag work filters the sessions, 2024 is compared with the year before, the goal is 0
        // hours 0 minutes, and Sunday and Saturday are rest days.
        val r = settle { ReactTestApp.module<FocusYearStatisticsModule>("FocusYearStatisticsModule")
            .calculateYearStatistics(sessions, focusAndShort, "work", 2024, 0, 0, jsArray(0, 6), it) }.result

        // Only the two work sessions count: 1500 + 900 = 2400, with one of them interrupted, and
        // the untagged short break drops out to 0. Two active months out of 12 truncates to 16%.
        assertEntries(mapOf("totalFocusTime" to 2400, "totalShortBreakTime" to 0, "totalSessions" to 2, "completedSessions" to 2,
            "perfectSessions" to 1, "completionRate" to 100, "activeMonths" to 2, "activeMonthsRate" to 16,
            "bestMonthTime" to 1500, "averagePerMonth" to 1200), r["summary"])
        // The year before has 1200 of work focus, so 2400 is a 100% rise.
        assertEquals(mapOf("focusTimeChange" to 100, "direction" to "up"), r["trends"])
        assertEquals(mapOf("2024-02" to dayData(1500) + ("sessions" to 1), "2024-05" to dayData(900) + ("sessions" to 1)), r["monthlyData"])
        assertEquals(mapOf("2023-07" to dayData(1200)), r["prevMonthlyData"])
        // All four quarters appear, filled with zeros when empty.
        assertEquals(mapOf("Q1" to mapOf("focus" to 1500, "sessions" to 1), "Q2" to mapOf("focus" to 900, "sessions" to 1),
            "Q3" to mapOf("focus" to 0, "sessions" to 0), "Q4" to mapOf("focus" to 0, "sessions" to 0)), r["seasonalData"])
        assertEquals(mapOf("work" to 2400), r["categoryData"])
        // Key 1 is the Monday of the previous year's session.
        assertEquals(dayData(1200), r.at("prevWeekdayBreakdownData", "1"))
        // 2024 starts on a Monday and has 366 days, 2023 starts on a Sunday
        assertEquals(mapOf("daysGoalMetInPeriod" to 2, "totalWorkdaysInPeriod" to 262, "prevDaysGoalMetInPeriod" to 1,
            "prevTotalWorkdaysInPeriod" to 260), r["streakData"])
    }

    @Test
    fun allTimeStatisticsFindStreaksMilestonesAndMonthlyHistory() {
        val sessions = jsArray(
            session(1, "2024-02-05T12:00:00.000Z", 1800, true, tagId = "study"),
            session(1, "2024-01-30T12:00:00.000Z", 5400, true, tagId = "work"),
            session(1, "2024-01-31T12:00:00Z", 1200, true, interrupted = true),
            session(1, "2024-02-01T12:00:00.000Z", 600, false, tagId = "work"),
            session(2, "2024-02-01T12:30:00.000Z", 300, true))

        // Goal 25 minutes a day
        val r = settle { ReactTestApp.module<FocusAllTimeStatisticsModule>("FocusAllTimeStatisticsModule")
            .calculateAllTimeStatistics(sessions, focusAndShort, "all", 0, 25, jsArray(0, 6), it) }.result

        // Focus totals 1800 + 5400 + 1200 + 600 = 9000 across four active days. longestStreak 3
        // covers the consecutive Tuesday-to-Thursday days with focus, counted even though two of
        // them miss the goal.
        assertEntries(mapOf("totalFocusTime" to 9000, "totalShortBreakTime" to 300, "totalSessions" to 5, "completedSessions" to 4,
            "perfectSessions" to 3, "activeDays" to 4, "longestSession" to 5400, "currentStreak" to 0, "longestStreak" to 3,
            "bestDayTime" to 5400, "avgFocusSession" to 3000, "avgShortBreak" to 300), r["summary"])
        // Ordered by month, focus only: 5400 + 1200 in the first month, 1800 + 600 in the second.
        assertEquals(listOf(mapOf("month" to "2024-01", "focusTime" to 6600), mapOf("month" to "2024-02", "focusTime" to 2400)), r["monthlyHistory"])
        // work sums 5400 and the unfinished 600 session.
        assertEquals(mapOf("work" to 6000, "uncategorized" to 1200, "study" to 1800), r["categoryData"])
        // Durations are formatted as hours and minutes, so 5400 s is 1h 30m, and dates keep the
        // session's start string.
        assertEquals(mapOf("firstSession" to "2024-01-30T12:00:00.000Z", "longestSessionDate" to "2024-01-30T12:00:00.000Z",
            "longestSessionDuration" to "1h 30m", "bestDayDate" to "2024-01-30", "bestDayTime" to "1h 30m"), r["milestones"])
        // Key 4 is the Thursday, with 600 of focus and a 300 short break.
        assertEquals(dayData(600, 300), r.at("weekdayBreakdownData", "4"))
        // Only the two days that reach 1500 s of focus meet the goal.
        assertEquals(2, r.at("streakData", "daysGoalMetInPeriod"))
    }

    @Test
    fun weekAndAllTimeStreaksCountOnlyWorkdaysThatReachTheGoal() {
        // Monday reaches one hour; Tuesday and the Tuesday before have 5 minutes; Saturday is a rest day
        val sessions = jsArray(
            session(1, "2024-03-04T12:00:00.000Z", 3600, true),
            session(1, "2024-03-05T12:00:00.000Z", 300, true),
            session(1, "2024-02-27T12:00:00.000Z", 300, true),
            session(1, "2024-03-09T12:00:00.000Z", 4000, true))

        // Week goal 60 minutes
        val week = settle { ReactTestApp.module<FocusWeekStatisticsModule>("FocusWeekStatisticsModule")
            .calculateWeekStatistics(sessions, focusAndShort, "all", "2024-03-04", "2024-03-10", 60, jsArray(0, 6), it) }.result
        // Only Monday's 3600 reaches 60 minutes. Saturday's 4000 falls on a rest day, and the week
        // before has only the 300 s Tuesday.
        assertEquals(mapOf("daysGoalMetInPeriod" to 1, "totalWorkdaysInPeriod" to 5, "prevDaysGoalMetInPeriod" to 0,
            "prevTotalWorkdaysInPeriod" to 5), week["streakData"])

        // All-time goal 1 h 0 min
        val allTime = settle { ReactTestApp.module<FocusAllTimeStatisticsModule>("FocusAllTimeStatisticsModule")
            .calculateAllTimeStatistics(sessions, focusAndShort, "all", 1, 0, jsArray(0, 6), it) }.result
        assertEquals(1, allTime.at("streakData", "daysGoalMetInPeriod"))
    }

    @Test
    fun unparsableRangeDatesReject() {
        val sessions = jsArray(session(1, "2024-03-05T12:00:00.000Z", 1500, true))
        // Each module rejects when a range date is not yyyy-MM-dd, for example 05/03/2024, next
        // sunday or March.
        val calls = listOf(
            settle { ReactTestApp.module<FocusDayStatisticsModule>("FocusDayStatisticsModule")
                .calculateDayStatistics(sessions, focusAndShort, null, "05/03/2024", it) },
            settle { ReactTestApp.module<FocusWeekStatisticsModule>("FocusWeekStatisticsModule")
                .calculateWeekStatistics(sessions, focusAndShort, null, "2024-03-04", "next sunday", 0, jsArray(), it) },
            settle { ReactTestApp.module<FocusMonthStatisticsModule>("FocusMonthStatisticsModule")
                .calculateMonthStatistics(sessions, focusAndShort, null, "March", "2024-03-31", 0, 31, jsArray(), it) })
        assertEquals(listOf("ERROR", "ERROR", "ERROR"), calls.map { it.code })
        // The message starts with a fixed day-statistics prefix and then carries the failure's own
        // text.
        assertTrue(calls[0].message!!.startsWith("Failed to calculate focus day statistics: "))
    }
}
