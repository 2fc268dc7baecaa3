/*
 * Exercises the habit calendar widget under Robolectric through the CalendarWidgetHost helpers,
 * reading views by ViewIds and cell backgrounds by DrawableIds. Habits are stored as JSON under
 * HABITS. Each widget's chosen habit is kept under CALENDAR_WIDGET_HABIT_ID_ plus its id in the
 * group.habit.tracker preferences. Day cells come from the HabitCalendarRemoteViewsService
 * factory. The effect of a tap is read back from userActivity in the stored habits, or from the
 * intent that was started.
 */
package com.solridex.habit.tracker

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import app.habit.calendar.DrawableIds
import app.habit.calendar.ViewIds
import com.solridex.habit.tracker.CalendarWidgetHost.at
import com.solridex.habit.tracker.CalendarWidgetHost.cells
import com.solridex.habit.tracker.CalendarWidgetHost.context
import com.solridex.habit.tracker.CalendarWidgetHost.day
import com.solridex.habit.tracker.CalendarWidgetHost.factory
import com.solridex.habit.tracker.CalendarWidgetHost.place
import com.solridex.habit.tracker.CalendarWidgetHost.shown
import com.solridex.habit.tracker.CalendarWidgetHost.started
import com.solridex.habit.tracker.CalendarWidgetHost.tap
import com.solridex.habit.tracker.CalendarWidgetHost.text
import com.solridex.habit.tracker.CalendarWidgetHost.view
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HabitCalendarWidgetTest {
    /**
     * h1 is a simple habit with no activity, h2 is a counted habit already at its goal of 5 today,
     * and h3 is archived.
     */
    private val habits = """[
        {"id":"h1","name":"Read","progressType":0,"dayType":"every_day","startDate":"01/01/2020","userActivity":{}},
        {"id":"h2","name":"Run","progressType":1,"goal":5,"dayType":"every_day","startDate":"01/01/2020","userActivity":{"${day()}":5}},
        {"id":"h3","name":"Old","isArchived":true}]"""
    private val prefs get() = context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE)
    private val today = LocalDate.now()

    /** A widget already set to the habit, as its settings screen leaves it. */
    private fun placeFor(habitId: String): Int =
        place(HabitCalendarWidgetProvider::class.java, R.layout.calendar_widget_layout).also {
            // commit writes at once, so the widget's next read sees the habit.
            prefs.edit().putString("CALENDAR_WIDGET_HABIT_ID_$it", habitId).commit()
        }

    private fun grid(id: Int) = view(id).at<GridView>(ViewIds.calendarGrid)

    private fun todayCell(id: Int): View {
        val all = cells(factory(HabitCalendarRemoteViewsService::class.java, id), grid(id))
        // Seven weekday header cells come first, then blanks, then the days; value % 7 gives
        // Sunday 0 blanks, a Sunday-first grid. If the 1st is a Wednesday (3) and today is the
        // 10th, the index is 7 + 3 + 9 = 19.
        return all[7 + today.withDayOfMonth(1).dayOfWeek.value % 7 + today.dayOfMonth - 1]
    }

    private fun background(cell: View) =
        shadowOf(cell.at<TextView>(ViewIds.dayCellViewSmall).background).createdFromResId

    private fun todayActivity(habit: Int) =
        JSONArray(prefs.getString("HABITS", "[]")).getJSONObject(habit).getJSONObject("userActivity").opt(day())

    @Test
    fun proLockKeepsTheCalendarAwayUntilSubscribed() {
        ReactTestApp.setItem("HABITS", habits)
        val id = placeFor("h1")
        ReactTestApp.setItem("mode", "dark")
        assertEquals("SolriDex Pro", text(view(id), ViewIds.messageText))
        assertFalse(shown(view(id), ViewIds.calendarGrid))
        // Without an adapter and empty view the host cannot swap the message for the grid, and
        // without a template a cell tap reaches nothing.
        assertNull(grid(id).emptyView)
        tap(grid(id), todayCell(id), ViewIds.dayCellViewSmall)
        // The tap on today's cell while locked left h1's activity empty.
        assertNull(todayActivity(0))

        // With the selection removed, subscribing swaps the lock message for the no-habit message,
        // still without an empty view.
        prefs.edit().remove("CALENDAR_WIDGET_HABIT_ID_$id").commit()
        ReactTestApp.setItem("isSubscribed", "true")
        assertEquals("No active habit selected.", text(view(id), ViewIds.messageText))
        assertNull(grid(id).emptyView)
    }

    @Test
    @Config(shadows = [ReloadRecordingWidgetManager::class])
    fun gridReloadsWhileTheCalendarShowsAndNotOnceTheProLockReturns() {
        ReactTestApp.setItem("HABITS", habits)
        ReactTestApp.setItem("isSubscribed", "true")
        val id = placeFor("h1")
        ReactTestApp.setItem("mode", "dark")
        // A storage write while the calendar shows reloads this widget's grid.
        assertTrue(id in ReloadRecordingWidgetManager.reloads())

        // Cleared so that only reloads after the lock returns are counted.
        ReloadRecordingWidgetManager.reloads().clear()
        ReactTestApp.setItem("isSubscribed", "false")
        assertEquals("SolriDex Pro", text(view(id), ViewIds.messageText))
        assertFalse(id in ReloadRecordingWidgetManager.reloads())
    }

    @Test
    fun settingsScreenSavesTheHabitAndTheWidgetShowsItsMonth() {
        ReactTestApp.setItem("HABITS", habits)
        ReactTestApp.setItem("isSubscribed", "true")
        // 1 gives the Monday-first grid checked below.
        ReactTestApp.setItem("DAY_OF_WEEK", "1")
        val id = place(HabitCalendarWidgetProvider::class.java, R.layout.calendar_widget_layout)
        val screen = Robolectric.buildActivity(HabitCalendarWidgetConfigActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        val list = screen.findViewById<LinearLayout>(ViewIds.habitList)!!
        // Only the LinearLayout children are habit rows.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<LinearLayout>()
        // The archived h3 gets no row.
        assertEquals(listOf("Read", "Run"), rows.map { (it.getChildAt(0) as TextView).text.toString() })

        rows[1].performClick()
        // Picking a row saves it, returns OK with the widget id and closes the screen.
        assertEquals("h2", prefs.getString("CALENDAR_WIDGET_HABIT_ID_$id", null))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(id, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(screen.isFinishing)

        val root = view(id)
        assertEquals("Run", text(root, ViewIds.habitNameText))
        assertEquals(today.format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH)), text(root, ViewIds.monthText))
        assertTrue(shown(root, ViewIds.calendarHeader))
        // Monday first: the month's 1st sits after (weekday - 1) blanks.
        val all = cells(factory(HabitCalendarRemoteViewsService::class.java, id), grid(id))
        val blanks = today.withDayOfMonth(1).dayOfWeek.value - 1
        // Seven headers, the blanks and every day: a 30-day month starting on a Sunday gives 7 + 6
        // + 30 = 43 cells.
        assertEquals(7 + blanks + today.lengthOfMonth(), all.size)
        assertEquals(listOf("Mon", "Sun"), listOf(all[0], all[6]).map { it.at<TextView>(ViewIds.weekdayView).text.toString() })
        val todayCell = all[7 + blanks + today.dayOfMonth - 1]
        assertEquals(today.dayOfMonth.toString(), todayCell.at<TextView>(ViewIds.dayCellViewSmall).text)
        assertEquals(DrawableIds.cellCompletedDark, background(todayCell)) // 5 of goal 5
    }

    @Test
    fun gridReloadedAfterItsHabitIsArchivedNoLongerDrawsIt() {
        ReactTestApp.setItem("HABITS", habits)
        ReactTestApp.setItem("isSubscribed", "true")
        val id = placeFor("h2")
        // The same factory is kept so that onDataSetChanged below refreshes it in place.
        val grid = factory(HabitCalendarRemoteViewsService::class.java, id)
        val todayAt = 7 + today.withDayOfMonth(1).dayOfWeek.value % 7 + today.dayOfMonth - 1
        assertEquals(DrawableIds.cellCompletedDark, background(cells(grid, grid(id))[todayAt]))

        ReactTestApp.setItem("HABITS", habits.replace(""""id":"h2",""", """"id":"h2","isArchived":true,"""))
        grid.onDataSetChanged()
        // Once archived, today's cell is drawn disabled even though 5 is still logged.
        assertEquals(DrawableIds.cellDisabledDark, background(cells(grid, grid(id))[todayAt]))
    }

    @Test
    fun tapOnTodayCyclesASimpleHabitAndDeepLinksOtherKinds() {
        ReactTestApp.setItem("HABITS", habits)
        ReactTestApp.setItem("isSubscribed", "true")
        val id = placeFor("h1")
        ReactTestApp.setItem("mode", "light")

        // Three taps on a simple habit. The first stores 0 with the completed look, and the second
        // stores 1 with the failed look. The third removes the entry, and today's plain look
        // returns.
        val seen = listOf(0, 1, null).map { expected ->
            tap(grid(id), todayCell(id), ViewIds.dayCellViewSmall)
            assertEquals(expected, todayActivity(0))
            background(todayCell(id))
        }
        assertEquals(listOf(DrawableIds.cellCompletedLight, DrawableIds.cellFailedLight, DrawableIds.cellCurrentLight), seen)
        // Simple habits change in place and start no deep link.
        assertNull(started()?.dataString)

        prefs.edit().putString("CALENDAR_WIDGET_HABIT_ID_$id", "h2").commit()
        ReactTestApp.setItem("mode", "light")
        tap(grid(id), todayCell(id), ViewIds.dayCellViewSmall)
        // A counted habit opens the app instead, with a link carrying the habit id, today's date
        // with slashes encoded as %2F, and actionType done_integer; the stored 5 stays as it was.
        assertEquals("solridex://widgetAction?id=h2&date=${day().replace("/", "%2F")}&actionType=done_integer", started()?.dataString)
        assertEquals(5, todayActivity(1))
    }
}
