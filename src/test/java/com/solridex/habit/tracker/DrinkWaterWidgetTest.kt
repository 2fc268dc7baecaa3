/*
 * Drives the drink water widget through its whole flow. The widget is placed while locked, then
 * subscribed, then set up by picking a habit row in its settings activity. It then shows that
 * habit's statistics and a week strip served by DrinkWaterRemoteViewsService. Habit data is seeded
 * into the HABITS item before each test, and after a tap it is read back from the
 * group.habit.tracker preferences. The strip's rows come from a factory that the tests create,
 * give to a GridView adapter and lay out, so a day cell can be found by its number and clicked.
 */
package com.solridex.habit.tracker

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RemoteViews
import android.widget.TextView
import app.habit.calendar.DrawableIds
import com.solridex.habit.tracker.StatisticsWidgetHost.configure
import com.solridex.habit.tracker.StatisticsWidgetHost.context
import com.solridex.habit.tracker.StatisticsWidgetHost.place
import com.solridex.habit.tracker.StatisticsWidgetHost.placeLockedThenSubscribe
import com.solridex.habit.tracker.StatisticsWidgetHost.result
import com.solridex.habit.tracker.StatisticsWidgetHost.shown
import com.solridex.habit.tracker.StatisticsWidgetHost.text
import com.solridex.habit.tracker.StatisticsWidgetHost.view
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class DrinkWaterWidgetTest {
    private val today = LocalDate.now()
    /**
     * Formats dates as dd/MM/yyyy, the form used for the userActivity keys and the deep link's
     * date.
     */
    private fun day(daysAgo: Long) = today.minusDays(daysAgo).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

    // "Read" is a simple daily habit: done 4 and 3 days ago, failed 2 days ago, nothing yesterday or today.
    private val habits = """[
        {"id":"h1","name":"Read","dayType":"every_day","progressType":0,"startDate":"${day(4)}",
         "userActivity":{"${day(4)}":0,"${day(3)}":0,"${day(2)}":1}},
        {"id":"old","name":"Old","isArchived":true,"dayType":"every_day","startDate":"${day(4)}"},
        {"id":"h2","name":"Run","dayType":"every_day","progressType":2,"startDate":"${day(4)}"}]"""

    @Before
    fun data() = ReactTestApp.setItem("HABITS", habits)

    /** Picks a habit row in the widget's settings screen as the user does. */
    private fun pick(widgetId: Int, row: Int): Activity {
        val screen = configure(DrinkWaterWidgetConfigActivity::class.java, widgetId)
        // Clicking a row picks that habit for the widget, and the screen is returned so the test
        // can check its result.
        rows(screen)[row].performClick()
        return screen
    }

    /** The habit rows of the settings screen's list (dividers left out). */
    private fun rows(screen: Activity): List<LinearLayout> {
        val list = screen.requireViewById<LinearLayout>(R.id.habitList)
        // Dividers are not LinearLayouts, so filtering by type leaves only the habit rows.
        return (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<LinearLayout>()
    }

    @Test
    fun lockedUntilSubscribedThenShowsTheStatisticsOfTheHabitPickedInSettings() {
        val id = placeLockedThenSubscribe(DrinkWaterWidgetProvider::class.java, R.layout.drink_water_widget, R.id.messageText, R.id.widgetStats)
        assertEquals("No active habit selected.", text(id, R.id.messageText))

        val screen = pick(id, 0)
        // The archived Old habit is not offered, so row 0 is Read and row 1 is Run.
        assertEquals(listOf("Read", "Run"), rows(screen).map { (it.getChildAt(0) as TextView).text.toString() })
        // The settings screen must answer RESULT_OK paired with this widget's id.
        assertEquals(Activity.RESULT_OK to id, result(screen))
        assertFalse(shown(id, R.id.messageText))
        assertEquals("Read", text(id, R.id.habitName))
        // 2 done of 4 finished days (today is still open): 50 %.
        assertEquals("50", text(id, R.id.rateBadge))
        assertEquals(50, view(id).requireViewById<ProgressBar>(R.id.progressBar).progress)
        // Success is 2 (4 and 3 days ago) and failed is 1 (2 days ago). Skipped is 1 (yesterday,
        // with no entry), and the total is 4 finished days.
        assertEquals(listOf("2 Days", "1 Day", "1 Day", "4 Days"),
            listOf(R.id.successValue, R.id.failedValue, R.id.skippedValue, R.id.totalValue).map { text(id, it) })
    }

    /** Taps the day's cell of the widget's strip, the rows coming from the strip's service. */
    private fun tapDay(widgetId: Int, date: LocalDate) {
        val grid = view(widgetId).requireViewById<GridView>(R.id.dayList)
        // The factory is obtained from the service with the widget id in its intent, and onCreate
        // must run before any row is read.
        val factory = Robolectric.setupService(DrinkWaterRemoteViewsService::class.java)
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        factory.onCreate()
        grid.adapter = object : BaseAdapter() {
            override fun getCount() = factory.count
            override fun getItem(position: Int) = position
            override fun getItemId(position: Int) = position.toLong()
            // The host's list adapter marks each factory row as a collection item before showing it.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = factory.getViewAt(position)
                .apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(context, parent)
        }
        // The grid creates its child views only after it is measured and laid out, so it is given
        // a fixed size first.
        grid.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 700, 300)
        (0 until grid.childCount).map { grid.getChildAt(it).requireViewById<TextView>(R.id.dayNum) }
            .single { it.text == date.dayOfMonth.toString() }.performClick()
        // Running the pending main-looper tasks lets any work queued by the click finish before
        // the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun stripReloadedAfterItsHabitIsArchivedNoLongerDrawsIt() {
        ReactTestApp.setItem("isSubscribed", "true")
        val id = place(DrinkWaterWidgetProvider::class.java, R.layout.drink_water_widget)
        pick(id, 0)
        val strip = Robolectric.setupService(DrinkWaterRemoteViewsService::class.java)
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).apply { onCreate() }
        // DAY_OF_WEEK unset: the strip starts on Sunday.
        val todayBackground = {
            val grid = view(id).requireViewById<GridView>(R.id.dayList)
            shadowOf(strip.getViewAt(today.dayOfWeek.value % 7).apply(context, grid).requireViewById<TextView>(R.id.dayNum).background).createdFromResId
        }
        // Today's cell sits at index dayOfWeek.value % 7, so Sunday (7) becomes 0 and Saturday
        // stays 6. While Read is active, that cell uses the current-day background.
        assertEquals(DrawableIds.current_bg_dark, todayBackground())

        // Archives Read by adding isArchived to its stored entry, and the strip only sees the
        // change after onDataSetChanged.
        ReactTestApp.setItem("HABITS", habits.replace(""""name":"Read",""", """"name":"Read","isArchived":true,"""))
        strip.onDataSetChanged()
        // After the reload, today's cell falls back to the no-frequency background.
        assertEquals(DrawableIds.category_no_frequency_bg_dark, todayBackground())
    }

    @Test
    fun dayTapTogglesASimpleHabitAndDeepLinksAnyOther() {
        ReactTestApp.setItem("isSubscribed", "true")
        val simple = place(DrinkWaterWidgetProvider::class.java, R.layout.drink_water_widget)
        pick(simple, 0)
        // Reads today's entry for the first stored habit, Read, from the preferences, or null when
        // there is none.
        val todayEntry = {
            val activity = JSONArray(context.getSharedPreferences("group.habit.tracker", 0).getString("HABITS", null))
                .getJSONObject(0).getJSONObject("userActivity")
            if (activity.has(day(0))) activity.getInt(day(0)) else null
        }
        // No entry -> done (0) -> failed (1) -> no entry.
        val seen = (1..3).map { tapDay(simple, today); todayEntry() }
        assertEquals(listOf(0, 1, null), seen)

        val timed = place(DrinkWaterWidgetProvider::class.java, R.layout.drink_water_widget)
        // Row 1 is Run, whose progressType is 2, so a tap opens the app instead of changing stored
        // data.
        pick(timed, 1)
        tapDay(timed, today)
        // The deep link carries the habit id h2, today's date and the done_habit action.
        assertEquals("solridex://widgetAction?id=h2&date=${day(0)}&actionType=done_habit",
            shadowOf(context).nextStartedActivity.dataString)
    }
}
