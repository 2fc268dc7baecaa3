/*
 * Checks the task widget's list factory against stored app data. It seeds the subscription,
 * categories, habits, tasks and recurring tasks through ReactTestApp storage, then reloads the
 * factory with onDataSetChanged. It inflates each RemoteViews row and reads back the title, kind
 * label, progress text, status icon and category colour. It then changes HIDE_ACTIVITY and the
 * subscription flag, and each setting must be stored before the reload that should see it.
 */
package app.habit.calendar

import android.app.Application
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.solridex.habit.tracker.R
import com.solridex.habit.tracker.ReactTestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TaskWidgetFactoryTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun rowsShowEachActivityWithItsKindStatusAndProgress() {
        // Dates are stored as dd/MM/yyyy text with an English locale, so the userActivity keys and
        // the task date here refer to the current day.
        val today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH))
        ReactTestApp.setItem("isSubscribed", "true")
        ReactTestApp.setItem("CATEGORY", """[{"id":"c1","color":"rgba(255, 0, 0, 1)"}]""")
        ReactTestApp.setItem("HABITS", """[{"id":"h1","name":"read","categoryId":"c1","userActivity":{"$today":0}},
            {"id":"h2","name":"water","progressType":1,"goal":8,"unit":"glasses","userActivity":{"$today":3}}]""")
        ReactTestApp.setItem("TASKS", """[{"id":"t1","name":"mail","date":"$today","checkList":["a","b","c","d"],"values":["a"]}]""")
        ReactTestApp.setItem("RECURRINGTASK", """[{"id":"r1","name":"bins"}]""")
        val factory = TaskWidgetFactory(ctx, Intent()).apply { onDataSetChanged() }
        val rows = (0 until factory.count).map { factory.getViewAt(it).apply(ctx, FrameLayout(ctx)) }
        // A hidden text view reads as null, so rows without progress appear as null in the
        // expected lists below.
        fun text(row: Int, id: Int) = rows[row].findViewById<TextView>(id)!!.let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
        fun iconShown(row: Int) = rows[row].findViewById<View>(R.id.status_icon)!!.visibility == View.VISIBLE

        assertEquals(listOf("Read", "Water", "Mail", "Bins"), rows.indices.map { text(it, R.id.taskText) })
        assertEquals(listOf("Habit", "Habit", "Task", "Periodic task"), rows.indices.map { text(it, R.id.activity_type) })
        // Water has progressType 1, a goal of 8 and 3 logged today, which gives 3/8 glasses. The
        // task has 4 checklist items and 1 value, which gives 1/4.
        assertEquals(listOf(null, "3/8 glasses", "1/4", null), rows.indices.map { text(it, R.id.progress) })
        assertEquals(listOf(true, true, true, false), rows.indices.map { iconShown(it) })
        // The category colour rgba(255, 0, 0, 1) must come out as opaque red, 0xFFFF0000, on the
        // first habit's colour view.
        assertEquals(0xFFFF0000.toInt(), (rows[0].findViewById<View>(R.id.primary_color_view)!!.background as ColorDrawable).color)

        ReactTestApp.setItem("HIDE_ACTIVITY", "true")
        factory.onDataSetChanged()
        // Setting HIDE_ACTIVITY and reloading leaves one of the four rows out.
        assertEquals(3, factory.count)
        ReactTestApp.setItem("isSubscribed", "false")
        factory.onDataSetChanged()
        // Without a subscription the factory lists nothing, and getViewAt returns null even for
        // index 0.
        assertEquals(0, factory.count)
        assertNull(factory.getViewAt(0))
    }
}
