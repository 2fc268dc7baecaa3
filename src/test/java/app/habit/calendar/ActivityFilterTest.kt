/*
 * Pins what ActivityFilter.filterActivities returns: which habits, tasks and recurring tasks land
 * in "filteredList", in what order, and which ids "completedKeys" marks. Each test runs the filter
 * once and compares ids.
 */
package app.habit.calendar

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

/** The filter on Wednesday 15/01/2025. */
@RunWith(RobolectricTestRunner::class)
class ActivityFilterTest {
    /**
     * Every test except the clock-change one goes through here, so they share the date and leave
     * the other arguments empty or null; order feeds the last argument.
     */
    private fun filter(habits: String = "[]", tasks: String = "[]", recurring: String = "[]", order: String = "[]") =
        ActivityFilter.filterActivities(JSONArray(habits), JSONArray(tasks), JSONArray(recurring), "15/01/2025", 1,
            null, null, JSONObject(), JSONArray(), JSONObject(), JSONArray(order))

    /**
     * Reduces each entry to "id:type", so one assertion checks which items appear, their type and
     * their order.
     */
    private fun listed(result: JSONObject) = result.getJSONArray("filteredList").let { list ->
        (0 until list.length()).map { list.getJSONObject(it).let { item -> item.getString("id") + ":" + item.getString("type") } }
    }

    @Test
    fun habitsAndRecurringTasksAreKeptByTheirFrequency() {
        val habits = """[{"id":"daily","dayType":"every_day"},{"id":"hourly","dayType":"hourly"},
            {"id":"perWeek","dayType":"some_days_per_period","repeatDays":2,"repeatPeriod":"week"},
            {"id":"wed","dayType":"some_days_of_the_week","selectedWeekDays":["Wednesday"]},
            {"id":"mon","dayType":"some_days_of_the_week","selectedWeekDays":["monday"]},
            {"id":"the15th","dayType":"specific_days_of_the_month","selectedMonthDays":[1,15]},
            {"id":"the14th","dayType":"specific_days_of_the_month","selectedMonthDays":[14]},
            {"id":"every2","dayType":"repeat","repeatDays":2,"startDate":"11/01/2025"},
            {"id":"every3","dayType":"repeat","repeatDays":3,"startDate":"11/01/2025"},
            {"id":"jan15","dayType":"specific_days_of_the_year","yearlyDates":[{"day":15,"month":1}]},
            {"id":"feb15","dayType":"specific_days_of_the_year","yearlyDates":[{"day":15,"month":2}]}]"""
        val recurring = """[{"id":"rWed","dayType":"some_days_of_the_week","selectedWeekDays":["wednesday"]},
            {"id":"rMon","dayType":"some_days_of_the_week","selectedWeekDays":["monday"]}]"""
        // The 15th is a Wednesday, so "wed" and "rWed" stay whatever the case of the day name, and
        // "mon" goes. "every2" started four days earlier (4 % 2 = 0) and stays, while "every3" (4
        // % 3 = 1) goes. "the14th" and "feb15" miss the date.
        assertEquals(listOf("daily", "hourly", "perWeek", "wed", "the15th", "every2", "jan15").map { "$it:habit" } + "rWed:recurring-task",
            listed(filter(habits, recurring = recurring)))
    }

    @Test
    fun repeatHabitStartedBeforeASpringClockChangeIsDueOnItsDaysAfterIt() {
        // Restored in finally, because the default time zone is process-wide and would leak into
        // later tests.
        val saved = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            // Friday 07/03/2025 to Monday 10/03/2025 is three days, one of them an hour short.
            val result = ActivityFilter.filterActivities(JSONArray("""[{"id":"every3","dayType":"repeat","repeatDays":3,"startDate":"07/03/2025"}]"""),
                JSONArray(), JSONArray(), "10/03/2025", 1, null, null, JSONObject(), JSONArray(), JSONObject(), JSONArray())
            // Three calendar days gives 3 % 3 = 0, so the habit is due; measured as elapsed time
            // the span is 71 hours, short of three full days.
            assertEquals(listOf("every3:habit"), listed(result))
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun archivedAndOutOfRangeItemsAreLeftOut() {
        val habits = """[{"id":"archived","isArchived":true},{"id":"ended","endDate":"14/01/2025"},
            {"id":"endsToday","endDate":"15/01/2025"},{"id":"notStarted","startDate":"16/01/2025"},{"id":"open","endDate":null}]"""
        val recurring = """[{"id":"rArchived","isArchived":true},{"id":"rEnded","endDate":"01/01/2025"},{"id":"r"}]"""
        // End dates are inclusive, so "endsToday" stays and "ended" goes. A null endDate counts as
        // no end, a start on the 16th is too late, and archived items drop whatever their dates.
        assertEquals(listOf("endsToday:habit", "open:habit", "r:recurring-task"), listed(filter(habits, recurring = recurring)))
    }

    @Test
    fun tasksOfTheDayAndEarlierPendingOnesNotYetCompleted() {
        val tasks = """[{"id":"today","date":"15/01/2025"},{"id":"carried","date":"10/01/2025","pendingTask":true},
            {"id":"doneEarlier","date":"10/01/2025","pendingTask":true,"completedDate":"12/01/2025","completed":true},
            {"id":"past","date":"14/01/2025"},{"id":"future","date":"16/01/2025","pendingTask":true}]"""
        // Earlier tasks stay only when pendingTask is set and they are not completed. "past" lacks
        // the flag, and "future" is not yet due.
        assertEquals(listOf("today:task", "carried:task"), listed(filter(tasks = tasks)))
    }

    @Test
    fun customOrderComesFirstThenHabitsTasksAndRecurringTasks() {
        val result = filter("""[{"id":"h1"},{"id":"h2"}]""", """[{"id":"t1","date":"15/01/2025"}]""", """[{"id":"r1"}]""",
            """["r1","missing","h2"]""")
        // Ids in the order list come first, in that order, and "missing" matches nothing. The rest
        // follow as habits, then tasks, then recurring tasks, with r1 not repeated.
        assertEquals(listOf("r1:recurring-task", "h2:habit", "h1:habit", "t1:task"), listed(result))
    }

    @Test
    fun completedKeysMarkItemsCompletedOnTheDate() {
        val habits = """[{"id":"done","userActivity":{"15/01/2025":0}},{"id":"failed","userActivity":{"15/01/2025":1}},
            {"id":"goalMet","progressType":1,"goal":3,"userActivity":{"15/01/2025":3}},
            {"id":"goalShort","progressType":1,"goal":3,"userActivity":{"15/01/2025":2}},
            {"id":"doneYesterday","userActivity":{"14/01/2025":0}}]"""
        val tasks = """[{"id":"tDone","date":"15/01/2025","completed":true},{"id":"tOpen","date":"15/01/2025"}]"""
        val recurring = """[{"id":"rDone","userActivity":{"15/01/2025":0}},{"id":"rOpen"}]"""
        val keys = filter(habits, tasks, recurring).getJSONObject("completedKeys")
        // On the date, an activity value of 0 marks an item and 1 does not; with progressType 1
        // the value must reach the goal of 3. A completed task counts, activity on another day
        // does not, and each marked id maps to 3.
        assertEquals(mapOf("done" to 3, "goalMet" to 3, "tDone" to 3, "rDone" to 3), keys.keys().asSequence().associateWith { keys.getInt(it) })
    }
}
