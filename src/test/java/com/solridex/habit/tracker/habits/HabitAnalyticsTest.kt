/*
 * Tests the week, month, year and individual-year habit analytics modules under Robolectric by
 * handing them habits built with jsMap and jsArray and checking the result maps they resolve. For
 * each listed habit, every scheduled day in the range is sorted into completed, failed or skipped.
 * These feed the per-habit entries, the totals, stackBarData keyed by status "0", "1" and "2", and
 * lineChartData counts per key. The individual-year module also classifies the same range one year
 * earlier. The last tests change the JVM time zone and locale inside try/finally and check that
 * unreadable dates reject.
 */
package com.solridex.habit.tracker.habits

import com.solridex.habit.tracker.ReactTestApp
import com.solridex.habit.tracker.at
import com.solridex.habit.tracker.assertEntries
import com.solridex.habit.tracker.jsArray
import com.solridex.habit.tracker.jsMap
import com.solridex.habit.tracker.result
import com.solridex.habit.tracker.settle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class HabitAnalyticsTest {
    /**
     * Each getter looks its module up again under its registered name.
     */
    private val week get() = ReactTestApp.module<WeekAnalyticsModule>("WeekAnalyticsModule")
    private val month get() = ReactTestApp.module<MonthAnalyticsModule>("MonthAnalyticsModule")
    private val year get() = ReactTestApp.module<YearAnalyticsModule>("YearAnalyticsModule")
    private val individualYear get() = ReactTestApp.module<IndividualHabitYearModule>("IndividualHabitYearModule")

    /**
     * Builds one expected list entry. score is completed days over classified days times 100, as
     * in 1.0 / 3 * 100 below.
     */
    private fun habitEntry(completed: List<String>, failed: List<String>, skipped: List<String>, count: Int, score: Double, isCurrent: Boolean, id: String) =
        mapOf("id" to id, "completed" to completed, "failed" to failed, "skipped" to skipped, "count" to count, "score" to score, "isCurrent" to isCurrent)

    @Test
    fun weekAnalyticsScoresEachHabitUpToTheGivenToday() {
        // "monthly" (some_days_per_period) and the archived "old" get no list entry, so only read
        // and run are scored.
        val habits = jsArray(
            jsMap("id" to "read", "dayType" to "every_day", "progressType" to 0, "startDate" to "01/01/2024",
                "userActivity" to jsMap("01/04/2024" to 0, "02/04/2024" to 1)),
            jsMap("id" to "run", "dayType" to "some_days_of_the_week", "selectedWeekDays" to jsArray("monday", "wednesday"),
                "progressType" to 1, "goalCondition" to "at_least", "goal" to 5, "startDate" to "01/01/2024",
                "userActivity" to jsMap("01/04/2024" to 6, "03/04/2024" to "7")),
            jsMap("id" to "monthly", "dayType" to "some_days_per_period", "repeatPeriod" to "month", "startDate" to "01/01/2024"),
            jsMap("id" to "old", "isArchived" to true, "dayType" to "every_day", "startDate" to "01/01/2024"))

        // The range runs from Monday 01/04 to Sunday 07/04, with today Thursday 04/04. For
        // progressType 0, a value of 0 marks a done day and 1 a failed one. run's string "7"
        // counts as the number 7 against its goal of at least 5. Only read, which is scheduled on
        // Thursday, comes back with isCurrent true.
        val r = settle { week.calculateWeekAnalytics(habits, "01/04/2024", "07/04/2024", "04/04/2024", 0, it) }.result

        // Mon-Thu are scheduled up to today for "read"; today (Thu) is still open, so 1 of 3 days.
        assertEquals(listOf(
            habitEntry(listOf("01/04/2024"), listOf("02/04/2024"), listOf("03/04/2024"), 4, 1.0 / 3 * 100, true, "read"),
            habitEntry(listOf("01/04/2024", "03/04/2024"), emptyList(), emptyList(), 2, 100.0, false, "run")
        ), r["list"])
        // Totals add up over both habits: 1 + 2 completed, 1 failed and 1 skipped give a total of
        // 5.
        assertEntries(mapOf("completed" to 3, "failed" to 1, "skipped" to 1, "total" to 5, "filterCompleted" to 3, "filterTotal" to 5), r)
        // 03/04 holds read's skip ("2") and run's completion ("0"). 07/04, after today, is still
        // present but empty.
        assertEntries(mapOf("01/04/2024" to mapOf("0" to 2), "02/04/2024" to mapOf("1" to 1),
            "03/04/2024" to mapOf("2" to 1, "0" to 1), "07/04/2024" to emptyMap<String, Int>()), r["stackBarData"])
        // Only keys with a nonzero count appear in each lineChartData map.
        assertEquals(mapOf("completedKeys" to mapOf("01/04/2024" to 2, "03/04/2024" to 1),
            "failedKeys" to mapOf("02/04/2024" to 1), "skippedKeys" to mapOf("03/04/2024" to 1)), r["lineChartData"])
    }

    @Test
    fun monthAnalyticsClassifiesScheduledDaysOfAPastMonth() {
        // The "weekly" habit also gets no list entry.
        val habits = jsArray(
            jsMap("id" to "pay", "dayType" to "specific_days_of_the_month", "selectedMonthDays" to jsArray(1, 15),
                "progressType" to 0, "startDate" to "01/01/2024", "userActivity" to jsMap("01/06/2024" to 0)),
            // Every 10 days from the 5th; 30 minutes of sessions complete a day.
            jsMap("id" to "walk", "dayType" to "repeat", "repeatDays" to "10", "startDate" to "05/06/2024",
                "progressType" to 4, "timeDurationType" to "minutes", "timeDuration" to "30",
                "userActivity" to jsMap(
                    "05/06/2024" to jsMap("a" to jsMap("timestamp" to 1_200_000), "b" to jsMap("timestamp" to 600_000)),
                    "15/06/2024" to jsMap("a" to jsMap("timestamp" to 600_000)))),
            jsMap("id" to "weekly", "dayType" to "some_days_per_period", "repeatPeriod" to "week", "startDate" to "01/01/2024"))

        // Days after the given today 10/06 are still classified here: pay's 15/06 and walk's 25/06
        // are both counted as skipped.
        val r = settle { month.calculateMonthAnalytics(habits, "01/06/2024", "30/06/2024", "10/06/2024", 5, it) }.result

        // walk's 05/06 sessions add 1_200_000 + 600_000 = 1_800_000 ms, exactly 30 minutes, so
        // that day completes. 15/06 has only 600_000 and fails.
        assertEquals(listOf(
            habitEntry(listOf("01/06/2024"), emptyList(), listOf("15/06/2024"), 2, 50.0, false, "pay"),
            habitEntry(listOf("05/06/2024"), listOf("15/06/2024"), listOf("25/06/2024"), 3, 1.0 / 3 * 100, false, "walk")
        ), r["list"])
        assertEntries(mapOf("completed" to 2, "failed" to 1, "skipped" to 2, "total" to 5, "filterCompleted" to 2, "filterTotal" to 5), r)
        // There is one stack bar key for each day of June.
        assertEquals(30, (r["stackBarData"] as Map<*, *>).size)
        // 15/06 holds pay's skip and walk's failure.
        assertEquals(mapOf("2" to 1, "1" to 1), r.at("stackBarData", "15/06/2024"))
        assertEquals(mapOf("15/06/2024" to 1, "25/06/2024" to 1), r.at("lineChartData", "skippedKeys"))
    }

    @Test
    fun yearAnalyticsCountsByMonthAndStopsAtTheHabitsEndDate() {
        val habits = jsArray(
            jsMap("id" to "gift", "dayType" to "specific_days_of_the_year", "progressType" to 0, "startDate" to "01/01/2022",
                "yearlyDates" to jsArray(jsMap("day" to 14, "month" to 2), jsMap("day" to 25, "month" to 12)),
                "userActivity" to jsMap("14/02/2023" to 0, "25/12/2023" to 1)),
            // Mondays until 15/01/2023 only: 02/01 done, 09/01 skipped.
            jsMap("id" to "gym", "dayType" to "some_days_of_the_week", "selectedWeekDays" to jsArray("monday"),
                "progressType" to 0, "startDate" to "01/01/2023", "endDate" to "15/01/2023",
                "userActivity" to jsMap("02/01/2023" to 0)),
            jsMap("id" to "monthly", "dayType" to "some_days_per_period", "repeatPeriod" to "month", "startDate" to "01/01/2023"))

        // gym ends before 16/01/2023, the next Monday, so it scores only 2 days. gift's 14/02 is
        // done (0) and its 25/12 failed (1).
        val r = settle { year.calculateYearAnalytics(habits, "01/01/2023", "31/12/2023", "16/12/2026", 400, it) }.result

        assertEquals(listOf(
            habitEntry(listOf("14/02/2023"), listOf("25/12/2023"), emptyList(), 2, 50.0, false, "gift"),
            habitEntry(listOf("02/01/2023"), emptyList(), listOf("09/01/2023"), 2, 50.0, false, "gym")
        ), r["list"])
        assertEntries(mapOf("completed" to 2, "failed" to 1, "skipped" to 1, "total" to 4, "filterCompleted" to 2, "filterTotal" to 4), r)
        // Keys in the year view are two-digit months. January holds gym's done 02/01 and skipped
        // 09/01, and March, with nothing scheduled, is an empty map.
        assertEntries(mapOf("01" to mapOf("0" to 1, "2" to 1), "02" to mapOf("0" to 1), "03" to emptyMap<String, Int>(),
            "12" to mapOf("1" to 1)), r["stackBarData"])
        assertEquals(mapOf("completedKeys" to mapOf("01" to 1, "02" to 1), "failedKeys" to mapOf("12" to 1),
            "skippedKeys" to mapOf("01" to 1)), r["lineChartData"])
    }

    @Test
    fun individualYearComparesTheRangeWithTheSameRangeAYearEarlier() {
        // A checklist habit with items a and b on the 10th of each month: ticking both completes a
        // day, and ticking one fails it.
        val habit = jsMap("dayType" to "specific_days_of_the_month", "selectedMonthDays" to jsArray(10),
            "progressType" to 2, "checkList" to jsArray("a", "b"), "startDate" to "01/01/2023", "endDate" to "31/12/2024",
            "userActivity" to jsMap("10/01/2024" to jsArray("a", "b"), "10/02/2024" to jsArray("a"),
                "10/01/2023" to jsArray("b"), "10/03/2023" to jsArray("a", "b")))

        // Today 10/03/2024 has no activity yet is not listed as skipped, while the empty
        // 10/02/2023 a year earlier is.
        val r = settle { individualYear.calculateIndividualYearAnalytics(habit, "01/01/2024", "31/03/2024", "10/03/2024", 2, it) }.result

        assertEntries(mapOf("completed" to listOf("10/01/2024"), "failed" to listOf("10/02/2024"), "skipped" to emptyList<String>(),
            "lastCompleted" to listOf("10/03/2023"), "lastFailed" to listOf("10/01/2023"), "lastSkipped" to listOf("10/02/2023"),
            "maxCount" to 0, "updated" to true), r)
        // count 3 is the three 10ths in each range. thisWeekUnit adds ticked items, 2 in January
        // plus 1 in February, and lastWeekUnit adds 1 + 2 from the year before. The two checklist
        // maps count each item the same way.
        assertEquals(mapOf("thisWeek" to 1, "lastWeek" to 1, "count" to 3, "lastWeekCount" to 3, "thisWeekUnit" to 3.0,
            "lastWeekUnit" to 3.0, "isCurrent" to true, "currentCount" to 3, "isLastCurrent" to false,
            "thisWeekSessions" to 0, "lastWeekSessions" to 0,
            "thisWeekChecklist" to mapOf("a" to 2, "b" to 1), "lastWeekChecklist" to mapOf("a" to 1, "b" to 2)), r["obj"])
    }

    @Test
    fun individualYearAddsFractionalNumericValuesWhole() {
        val habit = jsMap("dayType" to "every_day", "progressType" to 1, "goalCondition" to "at_least", "goal" to 2,
            "startDate" to "01/03/2024", "userActivity" to jsMap("01/03/2024" to 2.5, "02/03/2024" to 1.5))

        val r = settle { individualYear.calculateIndividualYearAnalytics(habit, "01/03/2024", "02/03/2024", "02/03/2024", 0, it) }.result

        // The values add as 2.5 + 1.5 = 4.0, whereas truncating each one first would give 2 + 1 =
        // 3.
        assertEquals(4.0, r.at("obj", "thisWeekUnit"))
    }

    @Test
    fun repeatDaysCountWholeDaysAcrossASpringDaylightSavingChange() {
        // The default zone is saved and set back in finally so that later tests keep their own
        // zone.
        val old = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            // Every other day from 01/03/2025; clocks go forward on 09/03/2025.
            val habits = jsArray(jsMap("id" to "water", "dayType" to "repeat", "repeatDays" to "2", "startDate" to "01/03/2025",
                "progressType" to 0, "userActivity" to jsMap("11/03/2025" to 0)))

            // Scheduled days are the odd dates counted from 01/03. In this zone, midnight 01/03 to
            // midnight 11/03 is 10 days less one hour, so counting days as fixed 24-hour spans
            // would give 9 and drop 11/03. The week scores 11, 13 and 15/03, and Sunday 16/03 is
            // not scheduled.
            val w = settle { week.calculateWeekAnalytics(habits, "10/03/2025", "16/03/2025", "16/03/2025", 0, it) }.result
            assertEquals(habitEntry(listOf("11/03/2025"), emptyList(), listOf("13/03/2025", "15/03/2025"), 3, 1.0 / 3 * 100, false, "water"),
                (w["list"] as List<*>).single())

            val m = settle { month.calculateMonthAnalytics(habits, "01/03/2025", "31/03/2025", "16/03/2025", 2, it) }.result
            assertEquals(listOf("11/03/2025"), (m["list"] as List<*>).single().at("completed"))
            // The month counts all 16 odd dates from 01/03 to 31/03, including those after today
            // 16/03.
            assertEquals(16, (m["list"] as List<*>).single().at("count"))
        } finally {
            TimeZone.setDefault(old)
        }
    }

    @Test
    fun dateKeysStayAsciiWhenTheLocaleWritesNativeDigits() {
        val old = Locale.getDefault()
        // ar-EG formats numbers with Arabic-Indic digits, so date keys written with the default
        // locale would not match "01/04/2024".
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            val habit = jsMap("id" to "read", "dayType" to "every_day", "progressType" to 0, "startDate" to "01/04/2024",
                "endDate" to "02/04/2024", "userActivity" to jsMap("01/04/2024" to 0))
            val habits = jsArray(habit)

            val w = settle { week.calculateWeekAnalytics(habits, "01/04/2024", "07/04/2024", "02/04/2024", 0, it) }.result
            val m = settle { month.calculateMonthAnalytics(habits, "01/04/2024", "30/04/2024", "02/04/2024", 3, it) }.result
            val y = settle { year.calculateYearAnalytics(habits, "01/01/2024", "31/12/2024", "02/04/2024", 400, it) }.result
            val iy = settle { individualYear.calculateIndividualYearAnalytics(habit, "01/04/2024", "02/04/2024", "02/04/2024", 0, it) }.result

            // All four modules must report the done day 01/04 under its ASCII key.
            assertEquals(listOf(listOf("01/04/2024"), listOf("01/04/2024"), listOf("01/04/2024"), listOf("01/04/2024")),
                listOf((w["list"] as List<*>).single().at("completed"), (m["list"] as List<*>).single().at("completed"),
                    (y["list"] as List<*>).single().at("completed"), iy["completed"]))
        } finally {
            Locale.setDefault(old)
        }
    }

    @Test
    fun unparsableDatesAndAMissingHabitStartReject() {
        val habits = jsArray(jsMap("dayType" to "every_day", "progressType" to 0, "startDate" to "01/01/2024"))
        // Each call carries a bad date: an ISO-style week start, a month start written in words, a
        // year habit whose startDate cannot be read alongside an empty today, and an empty
        // individual-year start.
        val calls = listOf(
            settle { week.calculateWeekAnalytics(habits, "2024-04-01", "07/04/2024", "04/04/2024", 0, it) },
            settle { month.calculateMonthAnalytics(habits, "June 2024", "30/06/2024", "10/06/2024", 5, it) },
            settle { year.calculateYearAnalytics(jsArray(jsMap("dayType" to "every_day", "startDate" to "1st May")), "01/01/2023", "31/12/2023", "", 0, it) },
            settle { individualYear.calculateIndividualYearAnalytics(habits.getMap(0)!!, "", "31/03/2024", "10/03/2024", 0, it) })
        // All four reject with the same code, "ERROR".
        assertEquals(listOf("ERROR", "ERROR", "ERROR", "ERROR"), calls.map { it.code })

        // A habit with no startDate rejects with its own code and message instead of "ERROR".
        val noStart = settle { individualYear.calculateIndividualYearAnalytics(jsMap("dayType" to "every_day"), "01/01/2024", "31/03/2024", "10/03/2024", 0, it) }
        assertEquals("INVALID_HABIT" to "Habit start date missing", noStart.code to noStart.message)
    }
}
