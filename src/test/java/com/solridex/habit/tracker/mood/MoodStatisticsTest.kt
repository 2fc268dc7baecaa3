/*
 * Tests the week, month, year and all-time mood statistics modules and the streak module under
 * Robolectric. The statistics calls share moodMap, which gives each mood a score, along with
 * moodTypes and a four-part timeConfig. The tests check how entries in the range are counted by
 * mood, weekday, tag and time of day, how each period's average score picks a trend mood, and how
 * the previous period fills lastWeek. marchIn2024 runs three modules on the same data so later
 * tests can assert on all of them at once.
 */
package com.solridex.habit.tracker.mood

import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.solridex.habit.tracker.ReactTestApp
import com.solridex.habit.tracker.assertEntries
import com.solridex.habit.tracker.at
import com.solridex.habit.tracker.jsArray
import com.solridex.habit.tracker.jsMap
import com.solridex.habit.tracker.result
import com.solridex.habit.tracker.settle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MoodStatisticsTest {
    /**
     * The scores 2, 7 and 10 drive the averages and trend picks below.
     */
    private val moodMap = jsMap(
        "Sad" to jsMap("score" to 2, "color" to "#3355aa", "icon" to "Sad"),
        "Calm" to jsMap("score" to 7, "color" to "#33aa55", "icon" to "Calm"),
        "Awesome" to jsMap("score" to 10, "color" to "#ffaa00", "icon" to "Awesome"))
    /**
     * Sick has no moodMap entry, and only Calm is active.
     */
    private val moodTypes = jsArray(jsMap("icon" to "Calm", "active" to true), jsMap("icon" to "Sad", "active" to false),
        jsMap("icon" to "Awesome", "active" to false), jsMap("icon" to "Sick", "active" to false))
    // Morning, Afternoon, Evening, and a Night that runs past midnight
    private val timeConfig = jsArray(jsMap("startTime" to "06:00 AM", "endTime" to "12:00 PM"),
        jsMap("startTime" to "12:00 PM", "endTime" to "06:00 PM"), jsMap("startTime" to "06:00 PM", "endTime" to "10:00 PM"),
        jsMap("startTime" to "10:00 PM", "endTime" to "06:00 AM"))

    private fun mood(date: String, type: String, time: String? = null, vararg tags: String) =
        jsMap("date" to date, "moodType" to type, "time" to time, "tags" to jsArray(*tags))
    /**
     * An expected time-of-day bucket: an entry count, a score, and the scores seen as "score" to
     * true keys, so range(1, 7, 7) is one entry scoring 7.
     */
    private fun range(count: Int, score: Int, vararg moods: Int) =
        mapOf("count" to count, "score" to score, "moods" to moods.associate { it.toString() to true })
    /**
     * All ten preset names start at 0 and the given pairs overwrite theirs, so dates lists every
     * preset name even when it has no entries.
     */
    private fun presets(vararg counts: Pair<String, Int>) = listOf("Awful", "Sad", "Tired", "Stressed", "Sick", "Neutral",
        "Calm", "Smile", "Excited", "Awesome").associateWith { 0 } + counts

    @Test
    fun weekStatisticsCountMoodsTagsAndTimesOfTheWeek() {
        val moods = jsArray(
            mood("04/03/2024", "Calm", "08:30 AM", "work", "gym"),
            mood("04/03/2024", "Calm", "07:00 PM"),
            mood("04/03/2024", "Sad", "11:00 PM", "work"),
            mood("06/03/2024", "Awesome", "01:00 PM"),
            mood("28/02/2024", "Sad"),
            mood("01/01/2024", "Calm"))

        // The range runs from Monday 04/03 to Sunday 10/03. 28/02 falls in the previous week and
        // 01/01 in neither.
        val r = settle { ReactTestApp.module<MoodWeekStatisticsModule>("MoodWeekStatisticsModule")
            .calculateMoodWeekStatistics(moods, moodMap, moodTypes, timeConfig, "04/03/2024", "10/03/2024", it) }.result

        assertEquals(presets("Calm" to 2, "Sad" to 1, "Awesome" to 1), r["dates"])
        // Weekday keys start at Monday as "1", and 06/03, a Wednesday, is "3".
        assertEquals(mapOf("1" to mapOf("Calm" to 2, "Sad" to 1), "3" to mapOf("Awesome" to 1)), r["weekdays"])
        // This week scores 7 + 7 + 2 + 10 = 26 over 4 entries. Last week holds only 28/02's Sad,
        // which scores 2.
        assertEquals(mapOf("currentWeek" to mapOf("total" to 26, "count" to 4), "lastWeek" to mapOf("total" to 2, "count" to 1)), r["average"])
        // There is one entry per mood used this week, each carrying its moodMap score.
        assertEquals(listOf(2, 7, 10), (r["filteredMoods"] as List<*>).map { it.at("score") })
        // These are the names of the moods used this week; Sick, which has no moodMap entry, is
        // not among them.
        assertEquals(listOf("Calm", "Sad", "Awesome"), r["moods"])
        // Monday averages (7 + 7 + 2) / 3 = 5, nearest to Calm's 7
        assertEntries(mapOf("04/03/2024" to "Calm", "05/03/2024" to "", "06/03/2024" to "Awesome"), r["trendData"])
        // max 3 matches Monday's three entries, the largest weekday total. tagsCount 3 counts tag
        // uses: work twice and gym once.
        assertEntries(mapOf("totalCount" to 4, "max" to 3, "tags" to mapOf("work" to 2, "gym" to 1), "tagsCount" to 3), r)
        // Each timed entry lands in exactly one part of the day, and the 11:00 PM Sad falls in
        // Night.
        assertEquals(mapOf("Morning" to range(1, 7, 7), "Afternoon" to range(1, 10, 10), "Evening" to range(1, 7, 7),
            "Night" to range(1, 2, 2)), r["timeRange"])
    }

    @Test
    fun monthStatisticsCompareWithThePreviousMonthAndKeepEachDaysEntries() {
        val moods = jsArray(
            mood("31/03/2024", "Calm", "08:00 AM"),
            mood("15/03/2024", "Sad", null, "rain"),
            jsMap("date" to "15/03/2024", "moodType" to "Calm", "level" to 3),
            mood("29/02/2024", "Awesome"),
            mood("01/04/2024", "Sad"))

        // 29/02 belongs to the previous month, and 01/04 falls outside both months.
        val r = settle { ReactTestApp.module<MoodMonthStatisticsModule>("MoodMonthStatisticsModule")
            .calculateMoodMonthStatistics(moods, moodMap, moodTypes, timeConfig, "01/03/2024", "31/03/2024", it) }.result

        assertEquals(presets("Calm" to 2, "Sad" to 1), r["dates"])
        // Sunday 31/03 is "7" and Friday 15/03 is "5".
        assertEquals(mapOf("7" to mapOf("Calm" to 1), "5" to mapOf("Sad" to 1, "Calm" to 1)), r["weekdays"])
        // This month scores 7 + 2 + 7 = 16 over 3 entries. Last month is 29/02's Awesome, which
        // scores 10.
        assertEquals(mapOf("currentWeek" to mapOf("total" to 16, "count" to 3), "lastWeek" to mapOf("total" to 10, "count" to 1)), r["average"])
        // Each day's entries come back whole, including a null time and the extra level key.
        assertEntries(mapOf("15/03/2024" to listOf(
            mapOf("date" to "15/03/2024", "moodType" to "Sad", "time" to null, "tags" to listOf("rain")),
            mapOf("date" to "15/03/2024", "moodType" to "Calm", "level" to 3))), r["averageMoodMonthData"])
        // 15/03 averages (2 + 7) / 2 = 4, nearest to Sad's 2
        assertEquals(31, (r["trendData"] as Map<*, *>).size)
        // Every March day has a key, holding "" where there is no entry, as on 01/03.
        assertEntries(mapOf("15/03/2024" to "Sad", "31/03/2024" to "Calm", "01/03/2024" to ""), r["trendData"])
        // moods lists only the names used this month, so Awesome is absent.
        assertEntries(mapOf("totalCount" to 3, "max" to 2, "tagsCount" to 1, "moods" to listOf("Calm", "Sad")), r)
        assertEquals(range(1, 7, 7), r.at("timeRange", "Morning"))
    }

    @Test
    fun yearStatisticsGroupByMonth() {
        val moods = jsArray(
            mood("05/01/2024", "Calm", null, "a", "b"),
            mood("12/01/2024", "Calm"),
            mood("20/07/2024", "Sad", "11:30 PM"),
            mood("10/10/2023", "Awesome"))

        // 10/10/2023 counts only toward the previous year.
        val r = settle { ReactTestApp.module<MoodYearStatisticsModule>("MoodYearStatisticsModule")
            .calculateMoodYearStatistics(moods, moodMap, moodTypes, timeConfig, "01/01/2024", "31/12/2024", it) }.result

        // Month keys are written as "MM yy".
        assertEquals(mapOf("01 24" to mapOf("Calm" to 2), "07 24" to mapOf("Sad" to 1)), r["trend"])
        assertEquals(12, (r["trendData"] as Map<*, *>).size)
        assertEntries(mapOf("01 24" to "Calm", "02 24" to "", "07 24" to "Sad"), r["trendData"])
        // Unlike the month view, each day here holds mood names rather than whole entries.
        assertEquals(mapOf("05/01/2024" to listOf("Calm"), "12/01/2024" to listOf("Calm"), "20/07/2024" to listOf("Sad")), r["averageMoodMonthData"])
        // 05/01 and 12/01/2024 are both Fridays, "5", and 20/07 is a Saturday, "6".
        assertEquals(mapOf("5" to mapOf("Calm" to 2), "6" to mapOf("Sad" to 1)), r["weekdays"])
        assertEquals(mapOf("currentWeek" to mapOf("total" to 16, "count" to 3), "lastWeek" to mapOf("total" to 10, "count" to 1)), r["average"])
        assertEntries(mapOf("totalCount" to 3, "max" to 2, "tagsCount" to 2), r)
        assertEquals(range(1, 2, 2), r.at("timeRange", "Night"))
    }

    @Test
    fun allTimeStatisticsGroupByYear() {
        val moods = jsArray(
            mood("05/01/2023", "Calm"),
            mood("06/01/2023", "Sad", null, "x", "x"),
            mood("01/02/2024", "Calm", "02:00 PM"))

        // No range is given, so every entry counts and trend is keyed by year.
        val r = settle { ReactTestApp.module<MoodAllTimeStatisticsModule>("MoodAllTimeStatisticsModule")
            .calculateMoodAllTimeStatistics(moods, moodMap, moodTypes, timeConfig, it) }.result

        assertEquals(mapOf("2023" to mapOf("Calm" to 1, "Sad" to 1), "2024" to mapOf("Calm" to 1)), r["trend"])
        // 2023 averages (7 + 2) / 2 = 4, nearest to Sad's 2
        assertEquals(mapOf("2023" to "Sad", "2024" to "Calm"), r["trendData"])
        // With no range there is no previous period, so lastWeek is a total of 0 over a count of
        // 0.
        assertEquals(mapOf("currentWeek" to mapOf("total" to 16, "count" to 3), "lastWeek" to mapOf("total" to 0, "count" to 0)), r["average"])
        assertEquals(mapOf("4" to mapOf("Calm" to 2), "5" to mapOf("Sad" to 1)), r["weekdays"])
        // A tag listed twice on one entry counts twice, giving x 2 and tagsCount 2.
        assertEntries(mapOf("totalCount" to 3, "max" to 2, "tags" to mapOf("x" to 2), "tagsCount" to 2), r)
        assertEquals(range(1, 7, 7), r.at("timeRange", "Afternoon"))
    }

    @Test
    fun streaksAreTheLongestRunsOfConsecutiveDays() {
        // The entries are unordered, 02/03 appears twice and one date cannot be read, yet none of
        // this rejects.
        val moods = jsArray(*listOf("07/03/2024", "01/03/2024", "02/03/2024", "05/03/2024", "03/03/2024", "08/03/2024",
            "02/03/2024", "20/02/2024", "23/02/2024", "21/02/2024", "22/02/2024", "not a date").map { jsMap("date" to it) }.toTypedArray())

        val r = settle { ReactTestApp.module<MoodStreakModule>("MoodStreakModule").calculateMoodStreaks(moods, it) }.result

        // count is 4, while list holds only runs of two or more days. 05/03 stands alone and is
        // left out, and the repeated 02/03 leaves the run from 01/03 to 03/03 at 3.
        assertEquals(4, r["count"])
        assertEquals(listOf(mapOf("startDate" to "20/02/2024", "endDate" to "23/02/2024", "count" to 4),
            mapOf("startDate" to "01/03/2024", "endDate" to "03/03/2024", "count" to 3),
            mapOf("startDate" to "07/03/2024", "endDate" to "08/03/2024", "count" to 2)), r["list"])
    }

    /** Week, month and year statistics of the week, month and year that hold 05/03/2024. */
    private fun marchIn2024(moods: ReadableArray, moodMap: ReadableMap) = listOf(
        settle { ReactTestApp.module<MoodWeekStatisticsModule>("MoodWeekStatisticsModule")
            .calculateMoodWeekStatistics(moods, moodMap, moodTypes, timeConfig, "04/03/2024", "10/03/2024", it) },
        settle { ReactTestApp.module<MoodMonthStatisticsModule>("MoodMonthStatisticsModule")
            .calculateMoodMonthStatistics(moods, moodMap, moodTypes, timeConfig, "01/03/2024", "31/03/2024", it) },
        settle { ReactTestApp.module<MoodYearStatisticsModule>("MoodYearStatisticsModule")
            .calculateMoodYearStatistics(moods, moodMap, moodTypes, timeConfig, "01/01/2024", "31/12/2024", it) }).map { it.result }

    @Test
    fun monthDataKeepsFractionalAndLargeNumbersOfAnEntry() {
        // React Native's Dynamic.asInt is a plain cast: 2.5 gives 2 and a timestamp gives Int.MAX_VALUE.
        val plain = jsMap("date" to "15/03/2024", "moodType" to "Calm", "level" to 2.5, "createdAt" to 1_710_000_000_000L)
        // Delegates every call to plain but makes asInt truncate the double. That gives 2 for 2.5
        // and saturates 1.71e12 to Int.MAX_VALUE, so a module reading these numbers through asInt
        // would lose them.
        val entry = object : ReadableMap by plain {
            override fun getDynamic(name: String): Dynamic = object : Dynamic by plain.getDynamic(name) {
                override fun asInt() = asDouble().toInt()
            }
        }

        val r = settle { ReactTestApp.module<MoodMonthStatisticsModule>("MoodMonthStatisticsModule")
            .calculateMoodMonthStatistics(jsArray(entry), moodMap, moodTypes, timeConfig, "01/03/2024", "31/03/2024", it) }.result

        // The expected entry keeps 2.5 and 1.71e12 unchanged.
        assertEquals(listOf(mapOf("date" to "15/03/2024", "moodType" to "Calm", "level" to 2.5, "createdAt" to 1.71e12)),
            r.at("averageMoodMonthData", "15/03/2024"))
    }

    @Test
    fun aMoodWithoutAScoreIsLeftOutOfFilteredMoods() {
        // Calm keeps its color and icon but has no score, while Sad is copied from moodMap.
        val unscored = jsMap("Sad" to moodMap.getMap("Sad"), "Calm" to jsMap("color" to "#33aa55", "icon" to "Calm"))
        val moods = jsArray(mood("05/03/2024", "Calm"), mood("05/03/2024", "Sad"))

        val results = marchIn2024(moods, unscored) + settle { ReactTestApp.module<MoodAllTimeStatisticsModule>(
            "MoodAllTimeStatisticsModule").calculateMoodAllTimeStatistics(moods, unscored, moodTypes, timeConfig, it) }.result

        // In all four views the unscored Calm is dropped and Sad remains.
        results.forEach { assertEquals(listOf("Sad"), (it["filteredMoods"] as List<*>).map { m -> m.at("icon") }) }
    }

    @Test
    fun dateKeysStayAsciiWhenTheLocaleWritesNativeDigits() {
        val old = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            // results holds the week, month and year maps in that order, so results[2] is the year
            // view.
            val results = marchIn2024(jsArray(mood("05/03/2024", "Calm")), moodMap)

            assertEquals(listOf(1, 1, 1), results.map { it["totalCount"] })
            // The year trend key keeps the ASCII digits "03 24".
            assertEquals("Calm", results[2].at("trendData", "03 24"))
        } finally {
            Locale.setDefault(old)
        }
    }

    @Test
    fun unparsableDatesReject() {
        val moods = jsArray(mood("05/03/2024", "Calm"), mood("2024-03-06", "Sad"))
        // The week, month and year calls get an unreadable start and an empty end, with the
        // "2024-03-06" entry among the moods as well.
        val calls = listOf(
            settle { ReactTestApp.module<MoodWeekStatisticsModule>("MoodWeekStatisticsModule")
                .calculateMoodWeekStatistics(moods, moodMap, moodTypes, timeConfig, "this week", "", it) },
            settle { ReactTestApp.module<MoodMonthStatisticsModule>("MoodMonthStatisticsModule")
                .calculateMoodMonthStatistics(moods, moodMap, moodTypes, timeConfig, "March", "", it) },
            settle { ReactTestApp.module<MoodYearStatisticsModule>("MoodYearStatisticsModule")
                .calculateMoodYearStatistics(moods, moodMap, moodTypes, timeConfig, "2024", "", it) },
            // All time has no range: an entry's own date that cannot be read rejects.
            settle { ReactTestApp.module<MoodAllTimeStatisticsModule>("MoodAllTimeStatisticsModule")
                .calculateMoodAllTimeStatistics(jsArray(mood("today", "Calm")), moodMap, moodTypes, timeConfig, it) })
        // Each of the four calls rejects with the code "ERROR".
        assertEquals(listOf("ERROR", "ERROR", "ERROR", "ERROR"), calls.map { it.code })
    }
}
