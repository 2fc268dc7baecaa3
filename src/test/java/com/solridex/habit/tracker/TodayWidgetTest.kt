/*
 * Exercises the today widget end to end. Habits and tasks are written through
 * ReactTestApp.setItem, the widget is bound through Robolectric's AppWidgetManager shadow, and its
 * drawn view, list factory, item-click broadcasts and settings screen are checked against the
 * shared preferences file. Row taps are replayed by applying a row's RemoteViews, taking the
 * fill-in intent the host would merge, and sending it as the provider's item-click broadcast. The
 * stored HABITS and TASKS then show the toggled state. Per-day entries are keyed by the date as
 * dd/MM/yyyy text.
 */
package com.solridex.habit.tracker

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import app.habit.calendar.TaskWidgetFactory
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TodayWidgetTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * The shadow manager plays the home screen: it creates, binds and renders the widgets.
     */
    private val host = shadowOf(AppWidgetManager.getInstance(ctx))
    private val prefs = ctx.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE)
    /**
     * The key format of the seeded userActivity maps and task dates; the fixed English locale
     * keeps the format independent of the device.
     */
    private val today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH))

    /**
     * Both helpers fail the test through !! when the id is missing from the drawn view.
     */
    private fun text(id: Int, view: View) = view.findViewById<TextView>(id)!!.text.toString()
    private fun shown(id: Int, view: View) = view.findViewById<View>(id)!!.visibility == View.VISIBLE

    @Test
    fun drawsTheHeaderAndTheFourStates() {
        // read holds 0 for today, which the All Done case below shows counts as done. With run and
        // mail still open, one of three items gives 33% once subscribed.
        ReactTestApp.setItem("HABITS", """[{"id":"h1","name":"read","userActivity":{"$today":0}},{"id":"h2","name":"run"}]""")
        ReactTestApp.setItem("TASKS", """[{"id":"t1","name":"mail","date":"$today"}]""")
        // Placed while not subscribed, so the locked message is drawn.
        val id = host.createWidgets(TodayWidgetProvider::class.java, R.layout.today_widget_layout, 1)[0]

        var view = host.getViewFor(id)
        assertEquals("SolriDex Pro", text(R.id.messageText, view))
        assertFalse(shown(R.id.headerLayout, view) || shown(R.id.widgetList, view))
        // The locked header reads 0% even though one item is already done.
        assertEquals("0%", text(R.id.progressValue, view))

        ReactTestApp.setItem("isSubscribed", "true")
        view = host.getViewFor(id)
        assertTrue(shown(R.id.widgetList, view) && shown(R.id.headerLayout, view))
        assertFalse(shown(R.id.messageContainer, view))
        assertEquals("33%", text(R.id.progressValue, view))
        assertEquals("PROGRESS", text(R.id.progressLabel, view))
        // The header date is dd MMM yyyy in English, upper-cased, so a month written Mar shows as
        // MAR.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale("en"))).uppercase(), text(R.id.dateText, view))

        // With HIDE_ACTIVITY set and every item done, the list container is expected to be hidden
        // and the all-done message shown.
        ReactTestApp.setItem("HIDE_ACTIVITY", "true")
        ReactTestApp.setItem("HABITS", """[{"id":"h1","name":"read","userActivity":{"$today":0}}]""")
        ReactTestApp.setItem("TASKS", """[{"id":"t1","name":"mail","date":"$today","completed":true}]""")
        view = host.getViewFor(id)
        assertEquals("All Done", text(R.id.progressValue, view))
        assertEquals("You've completed everything for today! \ud83c\udf89", text(R.id.messageText, view))
        assertFalse(shown(R.id.listContainer, view))

        // Empty lists switch to the no-activities message while the header stays visible.
        ReactTestApp.setItem("HABITS", "[]")
        ReactTestApp.setItem("TASKS", "[]")
        view = host.getViewFor(id)
        assertEquals("No activities found.", text(R.id.messageText, view))
        assertTrue(shown(R.id.messageContainer, view) && shown(R.id.headerLayout, view))
    }

    @Test
    fun listHeaderComesBackWhenAnEmptyDayGetsActivities() {
        // Subscribed with no data, so the first draw is the empty message. The habit added
        // afterwards must bring back the list header and the list.
        ReactTestApp.setItem("isSubscribed", "true")
        val id = host.createWidgets(TodayWidgetProvider::class.java, R.layout.today_widget_layout, 1)[0]
        assertEquals("No activities found.", text(R.id.messageText, host.getViewFor(id)))

        ReactTestApp.setItem("HABITS", """[{"id":"h1","name":"read"}]""")
        assertTrue(shown(R.id.listHeader, host.getViewFor(id)) && shown(R.id.widgetList, host.getViewFor(id)))
    }

    @Test
    fun rowTapTogglesSimpleHabitAndTaskAndDeepLinksOtherKinds() {
        ReactTestApp.setItem("isSubscribed", "true")
        // read is a simple habit. water has progressType 1 and a goal of 8, a kind that a tap
        // sends to the app instead of toggling.
        ReactTestApp.setItem("HABITS", """[{"id":"h1","name":"read"},{"id":"h2","name":"water","progressType":1,"goal":8}]""")
        ReactTestApp.setItem("TASKS", """[{"id":"t1","name":"mail","date":"$today"}]""")
        // Builds the list factory directly, and onDataSetChanged loads its rows: row 0 is read,
        // row 1 is water and row 2 is the task mail.
        val factory = TaskWidgetFactory(ctx, Intent()).apply { onDataSetChanged() }
        // The row's fill-in (the host marks rows as collection children) merged into the list's click template.
        fun tap(row: Int) {
            val views = factory.getViewAt(row).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }
            // Applying the row inflates it. The fill-in set on the clicked view is stored under
            // the framework's internal fillInIntent tag, as a response object whose intent is read
            // by reflection.
            val response = views.apply(ctx, FrameLayout(ctx)).getTag(com.android.internal.R.id.fillInIntent)
            val fillIn = ReflectionHelpers.getField<Intent>(response, "mFillIntent")
            // The broadcast targets the provider explicitly with the item-click action. fillIn
            // with flags 0 merges the row's extras and fills only the fields this intent leaves
            // unset, so the action and component stay.
            ctx.sendBroadcast(Intent(ctx, TodayWidgetProvider::class.java).setAction("com.solridex.ITEM_CLICK").apply { fillIn(fillIn, 0) })
            // The receiver runs on the main looper, so it is idled before the preferences are
            // read.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Re-reads the first stored element on every call, so it reflects the latest write.
        fun item(key: String) = JSONArray(prefs.getString(key, null)).getJSONObject(0)

        // Three taps on the simple habit cycle today's entry: absent becomes 0, then 1, then
        // removed.
        tap(0)
        assertEquals(0, item("HABITS").getJSONObject("userActivity").get(today))
        tap(0)
        assertEquals(1, item("HABITS").getJSONObject("userActivity").get(today))
        tap(0)
        assertFalse(item("HABITS").getJSONObject("userActivity").has(today))

        // Tapping a task completes it and stamps completedDate with today; a second tap clears
        // both.
        tap(2)
        assertTrue(item("TASKS").getBoolean("completed"))
        assertEquals(today, item("TASKS").getString("completedDate"))
        tap(2)
        assertFalse(item("TASKS").getBoolean("completed") || item("TASKS").has("completedDate"))

        // The counted habit opens a widgetAction link carrying its id, today's date and
        // done_integer.
        tap(1)
        val opened = shadowOf(ctx).nextStartedActivity
        assertEquals("solridex://widgetAction?id=h2&date=$today&actionType=done_integer", opened.dataString)
        // resolveActivity confirms that the manifest routes this link to MainActivity.
        assertEquals(MainActivity::class.java.name, ctx.packageManager.resolveActivity(opened, 0)!!.activityInfo.name)
    }

    @Test
    fun settingsSaveTheChoicesRefuseNoneAndDrawTheNewWidget() {
        ReactTestApp.setItem("isSubscribed", "true")
        ReactTestApp.setItem("HABITS", """[{"id":"h1","name":"read"}]""")
        ReactTestApp.setItem("TASKS", """[{"id":"t1","name":"mail","date":"$today"}]""")
        // Bound by hand with a fixed id, so nothing draws the widget before the settings screen
        // submits, and getViewFor stays null until then.
        val id = 42
        host.bindAppWidgetId(id, ComponentName(ctx, TodayWidgetProvider::class.java))
        val screen = Robolectric.buildActivity(TodayWidgetConfigureActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        // Only ViewGroup children of the options container are option rows. Three are expected,
        // each with its CheckBox as the first child.
        val rows = screen.findViewById<ViewGroup>(R.id.optionsContainer)!!.let { c -> (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<ViewGroup>() }
        assertEquals(3, rows.size)
        // Clicking every row leaves none selected, as the refusal below shows, so all three must
        // start checked.
        rows.forEach { it.performClick() }
        screen.findViewById<Button>(R.id.submitButton)!!.performClick()
        assertEquals("Select at least one option", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        // A refused submit neither finishes the screen nor draws the widget.
        assertNull(host.getViewFor(id))

        rows[0].performClick()
        assertTrue((rows[0].getChildAt(0) as CheckBox).isChecked)
        screen.findViewById<Button>(R.id.submitButton)!!.performClick()
        assertTrue(screen.isFinishing)
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The lookup defaults to true, so the HABITS and RECURRING checks pass only if false was
        // actually written for this id.
        assertEquals(listOf(true, false, false), listOf("TASKS", "HABITS", "RECURRING").map { prefs.getBoolean("WIDGET_SHOW_${it}_$id", true) })
        assertTrue(shown(R.id.widgetList, host.getViewFor(id)))
        // A factory for this widget id reads the saved choices, so only the task row remains, and
        // its name is shown capitalised.
        val rowsShown = TaskWidgetFactory(ctx, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).apply { onDataSetChanged() }
        assertEquals("Mail", text(R.id.taskText, rowsShown.getViewAt(0).apply(ctx, FrameLayout(ctx))))
        assertEquals(1, rowsShown.count)

        // The header counts only the kinds the widget shows: no tasks left is "nothing today".
        ReactTestApp.setItem("TASKS", "[]")
        assertEquals("No activities found.", text(R.id.messageText, host.getViewFor(id)))
    }
}
