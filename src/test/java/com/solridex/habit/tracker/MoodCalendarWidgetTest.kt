/*
 * Drives the mood calendar widget through the CalendarWidgetHost helpers. Values are pushed with
 * ReactTestApp.setItem, which also lets the requested redraws run, and then the drawn widget and
 * the cells from its remote-views factory are read back. The first test covers the locked Pro
 * state, the subscribed month grid, cell colour from logged moods, and the links that taps start.
 * The second test uses ReloadRecordingWidgetManager to see which widget ids get their grid data
 * reloaded when the subscription changes.
 */
package com.solridex.habit.tracker

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.GridView
import android.widget.TextView
import app.habit.calendar.ViewIds
import com.solridex.habit.tracker.CalendarWidgetHost.at
import com.solridex.habit.tracker.CalendarWidgetHost.cells
import com.solridex.habit.tracker.CalendarWidgetHost.day
import com.solridex.habit.tracker.CalendarWidgetHost.factory
import com.solridex.habit.tracker.CalendarWidgetHost.place
import com.solridex.habit.tracker.CalendarWidgetHost.shown
import com.solridex.habit.tracker.CalendarWidgetHost.started
import com.solridex.habit.tracker.CalendarWidgetHost.tap
import com.solridex.habit.tracker.CalendarWidgetHost.text
import com.solridex.habit.tracker.CalendarWidgetHost.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MoodCalendarWidgetTest {
    /**
     * Two active mood types with scores 7 and 10, which the colour check below averages.
     */
    private val moodTypes = """[{"icon":"Calm","score":7,"color":"#89CFF0","active":true},
        {"icon":"Awesome","score":10,"color":"#42CD6B","active":true}]"""

    @Test
    fun subscribersSeeTheMonthColouredByMoodAndTapsOpenTheMoodScreens() {
        ReactTestApp.setItem("MOODTYPES", moodTypes)
        // Placed before isSubscribed is set, so the widget first draws its locked state.
        val id = place(MoodCalendarWidgetProvider::class.java, R.layout.mood_calendar_widget)
        assertEquals("SolriDex Pro", text(view(id), ViewIds.proMessage))
        assertFalse(shown(view(id), ViewIds.moodCalendarContent))

        // The redraw this value triggers has already run when setItem returns, so the next
        // view(id) shows the subscribed layout.
        ReactTestApp.setItem("isSubscribed", "true")
        val root = view(id)
        assertEquals("Mood Calendar", text(root, ViewIds.calendarTitle))
        assertTrue(shown(root, ViewIds.moodCalendarContent))

        val grid = root.at<GridView>(ViewIds.moodCalendarGrid)
        val today = LocalDate.now()
        val firstColumn = today.withDayOfMonth(1).dayOfWeek.value % 7 // DAY_OF_WEEK unset: Sunday first
        var views = cells(factory(MoodCalendarRemoteViewsService::class.java, id), grid)
        // The grid has seven weekday header cells, then blank cells before the 1st, then one cell
        // per day. For example, a 31-day month that starts on a Wednesday gives 7 + 3 + 31 = 41
        // cells.
        assertEquals(7 + firstColumn + today.lengthOfMonth(), views.size)
        // Zero-based index of today's cell, because day 1 sits right after the headers and blanks.
        val todayAt = 7 + firstColumn + today.dayOfMonth - 1
        assertEquals(today.dayOfMonth.toString(), views[todayAt].at<TextView>(ViewIds.dayCellViewSmall).text)

        // No mood is logged yet, so tapping today starts the create link carrying the date that
        // day() gives.
        tap(grid, views[todayAt], ViewIds.dayCellViewSmall)
        assertEquals("solridex://createMood?date=${day()}", started()?.dataString)

        // Calm (7) and Awesome (10) average 8.5, rounded to 9, nearest logged score 10: Awesome's colour.
        ReactTestApp.setItem("MOODS", """[{"date":"${day()}","moodType":"Calm"},{"date":"${day()}","moodType":"Awesome"}]""")
        // The factory is rebuilt after MOODS changes, so the cells come from the new data.
        views = cells(factory(MoodCalendarRemoteViewsService::class.java, id), grid)
        val cell = views[todayAt].at<TextView>(ViewIds.dayCellViewSmall)
        assertEquals(Color.parseColor("#42CD6B"), (cell.background as ColorDrawable).color)
        // Once a mood is logged, the same cell links to the view screen instead.
        tap(grid, views[todayAt], ViewIds.dayCellViewSmall)
        assertEquals("solridex://viewMood?date=${day()}", started()?.dataString)
    }

    @Test
    @Config(shadows = [ReloadRecordingWidgetManager::class])
    fun gridReloadsForSubscribersAndNotOnceTheSubscriptionLapses() {
        ReactTestApp.setItem("isSubscribed", "true")
        // Subscribed before placing, so the first update is expected to reload the grid data for
        // this id.
        val id = place(MoodCalendarWidgetProvider::class.java, R.layout.mood_calendar_widget)
        assertTrue(id in ReloadRecordingWidgetManager.reloads())

        // Cleared, so that only reloads caused by the lapse would show up.
        ReloadRecordingWidgetManager.reloads().clear()
        ReactTestApp.setItem("isSubscribed", "false")
        assertTrue(shown(view(id), ViewIds.proMessage))
        // The locked redraw must not ask for grid data again.
        assertFalse(id in ReloadRecordingWidgetManager.reloads())
    }
}
