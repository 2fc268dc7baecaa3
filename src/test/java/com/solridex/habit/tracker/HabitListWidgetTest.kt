/*
 * Tests the HabitList widget through Robolectric's shadow AppWidgetManager, which creates widget
 * ids and returns their drawn views. Habits are stored under HABITS, and a widget's chosen habit
 * ids are kept as a string set under SELECTED_HABITS_ plus its id. Each drawn row holds seven day
 * cells ending with today. A day tap writes into the habit's userActivity under the dd/MM/yyyy
 * date, which is read back after the main looper is idled.
 */
package com.solridex.habit.tracker

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class HabitListWidgetTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val host = shadowOf(AppWidgetManager.getInstance(ctx))
    private val prefs = ctx.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE)
    /**
     * The dd/MM/yyyy key that today's activity is stored under.
     */
    private val today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH))
    /**
     * Names are stored lower case; the widget draws them capitalised.
     */
    private val habits = """[{"id":"h1","name":"read"},{"id":"h2","name":"run"},{"id":"h3","name":"old","isArchived":true}]"""

    /**
     * The direct children of a view that must be a ViewGroup, in order.
     */
    private fun children(group: View?) = (group as ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

    @Test
    fun drawsSevenDayCellsPerSelectedHabitAndADayTapToggles() {
        val id = host.createWidgets(HabitList::class.java, R.layout.habit_list, 1)[0]
        // h3 is archived, so only h1 of this selection is drawn.
        prefs.edit().putStringSet("SELECTED_HABITS_$id", setOf("h1", "h3")).apply()
        ReactTestApp.setItem("HABITS", habits)
        // While unsubscribed, the widget shows the pro message.
        assertEquals("SolriDex Pro", host.getViewFor(id).findViewById<TextView>(R.id.habit_list_message)!!.text.toString())

        ReactTestApp.setItem("isSubscribed", "true")
        // Read again after subscribing, so the redrawn views are the ones inspected.
        val view = host.getViewFor(id)
        assertEquals(7, children(view.findViewById(R.id.habit_list_header_days)).size)
        val rows = children(view.findViewById(R.id.habit_list_rows))
        assertEquals(1, rows.size)
        assertEquals("Read", rows[0].findViewById<TextView>(R.id.VIEW_ID_TITLE)!!.text.toString())
        val cells = children(rows[0].findViewById(R.id.VIEW_ID_WEEK_CONTAINER))
        assertEquals(7, cells.size)
        // The last of the seven cells is today, labelled with its two-digit day.
        val todayCell = cells.last().findViewById<TextView>(R.id.VIEW_ID_DAY)!!
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd")), todayCell.text.toString())

        todayCell.performClick()
        // Runs the work the click posted before storage is read.
        shadowOf(Looper.getMainLooper()).idle()
        // A first tap stores 0 under today's key.
        assertEquals(0, JSONArray(prefs.getString("HABITS", null)).getJSONObject(0).getJSONObject("userActivity").get(today))
    }

    @Test
    fun withoutASavedSelectionEveryHabitButTheArchivedOnesIsDrawn() {
        ReactTestApp.setItem("isSubscribed", "true")
        ReactTestApp.setItem("HABITS", habits)
        val id = host.createWidgets(HabitList::class.java, R.layout.habit_list, 1)[0]
        val rows = children(host.getViewFor(id).findViewById(R.id.habit_list_rows))
        assertEquals(listOf("Read", "Run"), rows.map { it.findViewById<TextView>(R.id.VIEW_ID_TITLE)!!.text.toString() })
    }

    @Test
    fun repeatHabitStartedBeforeASpringClockChangeCanBeTickedOnItsDay() {
        // A zone on summer time today that was on winter time on the habit's start date.
        val (zone, start) = listOf(ZoneId.of("America/New_York") to "01/03/2025", ZoneId.of("Australia/Sydney") to "01/07/2025")
            .first { (zone, _) -> TimeZone.getTimeZone(zone).inDaylightTime(Date.from(LocalDate.now(zone).atStartOfDay(zone).toInstant())) }
        val saved = TimeZone.getDefault()
        // The default zone is swapped for the whole test and restored in finally, so later tests
        // keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
        try {
            val format = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH)
            val day = LocalDate.now(zone)
            // Due every n days from the start, n being the days up to today: due today.
            val n = ChronoUnit.DAYS.between(LocalDate.parse(start, format), day)
            ReactTestApp.setItem("isSubscribed", "true")
            // With repeatDays equal to n, today is exactly one repeat after a start date that lies
            // on the other side of the clock change.
            ReactTestApp.setItem("HABITS", """[{"id":"h1","name":"read","dayType":"repeat","repeatDays":$n,"startDate":"$start"}]""")
            val id = host.createWidgets(HabitList::class.java, R.layout.habit_list, 1)[0]
            val row = children(host.getViewFor(id).findViewById(R.id.habit_list_rows)).single()
            children(row.findViewById(R.id.VIEW_ID_WEEK_CONTAINER)).last().findViewById<TextView>(R.id.VIEW_ID_DAY)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // optJSONObject and ?. turn a missing userActivity into null, which fails the check
            // instead of throwing.
            assertEquals(0, JSONArray(prefs.getString("HABITS", null)).getJSONObject(0).optJSONObject("userActivity")?.opt(day.format(format)))
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun selectorSavesTheCheckedHabitsAndDrawsTheWidget() {
        ReactTestApp.setItem("isSubscribed", "true")
        ReactTestApp.setItem("HABITS", habits)
        // A fixed id is bound by hand, then passed to the selector in its intent.
        val id = 7
        host.bindAppWidgetId(id, ComponentName(ctx, HabitList::class.java))
        val screen = Robolectric.buildActivity(WidgetHabitSelectorActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        val rows = children(screen.findViewById(R.id.habitListContainer)).filterIsInstance<ViewGroup>()
        // The archived habit gets no row.
        assertEquals(2, rows.size)
        screen.findViewById<Button>(R.id.applyButton)!!.performClick()
        // Applying with nothing checked only shows the toast and keeps the screen open.
        assertEquals("Please select at least one habit", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        rows[1].performClick()
        screen.findViewById<Button>(R.id.applyButton)!!.performClick()
        // Only the checked h2 is saved, and the widget is redrawn with Run alone.
        assertEquals(setOf("h2"), prefs.getStringSet("SELECTED_HABITS_$id", null))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val drawn = children(host.getViewFor(id).findViewById(R.id.habit_list_rows))
        assertEquals("Run", drawn.single().findViewById<TextView>(R.id.VIEW_ID_TITLE)!!.text.toString())
    }
}
