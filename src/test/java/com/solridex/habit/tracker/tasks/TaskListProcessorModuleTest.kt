/*
 * Checks, under Robolectric, the task list module taken from the running React test app. Each test
 * runs processTaskList through settle, which supplies the last argument, and then reads the result
 * or the rejection. The shared tasks and categories are processed against the current date
 * 10/03/2024, once as upcoming and once as past, and sections flattens each section so that a
 * whole layout compares in one assertion.
 */
package com.solridex.habit.tracker.tasks

import com.solridex.habit.tracker.ReactTestApp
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

@RunWith(RobolectricTestRunner::class)
class TaskListProcessorModuleTest {
    private val processor get() = ReactTestApp.module<TaskListProcessorModule>("TaskListProcessorModule")

    /**
     * Dates are day/month/year: a lies after the current date, d on it, and b, c and e before it;
     * only c has a completedDate.
     */
    private val tasks = jsArray(
        jsMap("id" to "a", "date" to "12/03/2024", "categoryId" to "c1", "priority" to 2,
            "subtasks" to jsArray(jsMap("title" to "buy", "done" to true))),
        jsMap("id" to "b", "date" to "05/03/2024", "pendingTask" to true),
        jsMap("id" to "c", "date" to "05/03/2024", "pendingTask" to true, "completedDate" to "06/03/2024"),
        jsMap("id" to "d", "date" to "10/03/2024", "categoryId" to "c2"),
        jsMap("id" to "e", "date" to "01/03/2024"))
    private val categories = jsArray(jsMap("id" to "c1", "color" to "#ff0000", "icon" to "star"), jsMap("id" to "c2", "color" to "#00ff00"))

    /**
     * Each section becomes its date, dateLabel, isToday and its task ids in order, for example
     * 10/03/2024, Today, true, [b, d].
     */
    private fun sections(r: Map<String, Any?>) =
        (r["sections"] as List<*>).map { listOf(it.at("date"), it.at("dateLabel"), it.at("isToday"), (it.at("data") as List<*>).map { t -> t.at("id") }) }

    @Test
    fun upcomingAndPastTasksAreSectionedByDateWithTheirCategory() {
        val upcoming = settle { processor.processTaskList(tasks, categories, "10/03/2024", false, it) }.result

        // The unfinished pending task "b" moves forward to today.
        assertEquals(listOf(listOf("10/03/2024", "Today", true, listOf("b", "d")), listOf("12/03/2024", "12-Mar-2024", false, listOf("a"))),
            sections(upcoming))
        // 3 counts the tasks shown, a, b and d, not all five inputs.
        assertEquals(3, upcoming["totalCount"])
        // Priority 2 comes back as 2.0, and c1's color and icon are added to task a as
        // categoryColor and categoryIcon.
        assertEquals(mapOf("id" to "a", "date" to "12/03/2024", "categoryId" to "c1", "priority" to 2.0,
            "subtasks" to listOf(mapOf("title" to "buy", "done" to true)), "categoryColor" to "#ff0000", "categoryIcon" to "star"),
            (upcoming.at("sections") as List<*>)[1].at("data").let { (it as List<*>)[0] })

        // With the past flag set, only c and e are listed, newest date first; b, still pending,
        // stays with today.
        val past = settle { processor.processTaskList(tasks, categories, "10/03/2024", true, it) }.result
        assertEquals(listOf(listOf("05/03/2024", "05-Mar-2024", false, listOf("c")), listOf("01/03/2024", "01-Mar-2024", false, listOf("e"))),
            sections(past))
    }

    @Test
    fun numericCategoryIdsAreLeftUnmatched() {
        // The numeric categoryId 3 matches no category, not even the one whose id is the number 3,
        // so no color is added and 3 returns as 3.0.
        val r = settle { processor.processTaskList(jsArray(jsMap("id" to "a", "date" to "12/03/2024", "categoryId" to 3)),
            jsArray(jsMap("id" to 3, "color" to "#ff0000"), jsMap("id" to "c1", "icon" to "star")), "10/03/2024", false, it) }.result
        assertEquals(listOf(mapOf("id" to "a", "date" to "12/03/2024", "categoryId" to 3.0)), (r.at("sections") as List<*>)[0].at("data"))
    }

    @Test
    fun unparsableCurrentDateRejects() {
        // A year-first date does not fit the day/month/year form, so the call rejects.
        val p = settle { processor.processTaskList(tasks, categories, "2024-03-10", false, it) }
        assertEquals("ERROR", p.code)
        assertTrue(p.message!!.startsWith("Failed to process task list: "))
    }
}
