/*
 * Checks the mood insights widget against stored mood data. Each test seeds mood types and dated
 * moods as JSON through ReactTestApp.setItem, places the widget, and reads five text lines plus
 * their colours. The first test sets the week start relative to today, so this week and last week
 * each hold known moods. The second test drives the settings screen to change the period. It
 * expects the choice to be saved under a key for that widget id and the widget to be redrawn for
 * that period.
 */
package com.solridex.habit.tracker

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.habit.calendar.StatusColors
import app.habit.calendar.ViewIds
import com.solridex.habit.tracker.CalendarWidgetHost.at
import com.solridex.habit.tracker.CalendarWidgetHost.context
import com.solridex.habit.tracker.CalendarWidgetHost.place
import com.solridex.habit.tracker.CalendarWidgetHost.shown
import com.solridex.habit.tracker.CalendarWidgetHost.started
import com.solridex.habit.tracker.CalendarWidgetHost.text
import com.solridex.habit.tracker.CalendarWidgetHost.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MoodInsightsWidgetTest {
    /**
     * Scores 2, 7 and 10 make each average below resolve to a different nearest type.
     */
    private val moodTypes = """[{"icon":"Sad","score":2,"color":"#F58C1E","active":true},
        {"icon":"Calm","score":7,"color":"#89CFF0","active":true},
        {"icon":"Awesome","score":10,"color":"#42CD6B","active":true}]"""
    /**
     * Read once per test instance, so the seeded moods and the expected titles refer to the same
     * day.
     */
    private val today = LocalDate.now()

    /**
     * Builds one mood entry with its date as dd/MM/yyyy. For example, type Calm with tag work
     * gives a tags array holding one quoted string.
     */
    private fun mood(date: LocalDate, type: String, vararg tags: String) =
        """{"date":"${date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))}","moodType":"$type","tags":[${tags.joinToString { "\"$it\"" }}]}"""

    /**
     * Hidden lines come back as null, so an expected list can assert that a line is absent as well
     * as check the text of the shown lines.
     */
    private fun lines(root: View) =
        listOf(ViewIds.periodTitle, ViewIds.moodName, ViewIds.comparisonText, ViewIds.daysLoggedText, ViewIds.topFeelingText)
            .map { if (shown(root, it)) text(root, it) else null }

    @Test
    fun subscribersSeeTheWeekComputedByTheMoodModule() {
        ReactTestApp.setItem("MOODTYPES", moodTypes)
        // The week starts yesterday, so the week before ends the day before.
        ReactTestApp.setItem("DAY_OF_WEEK", (today.minusDays(1).dayOfWeek.value % 7).toString())
        ReactTestApp.setItem("MOODS", "[" + listOf(mood(today.minusDays(1), "Calm", "work"),
            mood(today, "Awesome", "work", "family"), mood(today, "Awesome"), mood(today.minusDays(2), "Sad")).joinToString() + "]")
        val id = place(MoodInsightsWidgetProvider::class.java, R.layout.mood_insights_layout)
        assertEquals("SolriDex Pro", text(view(id), ViewIds.proLabel))
        assertFalse(shown(view(id), ViewIds.contentContainer))

        ReactTestApp.setItem("isSubscribed", "true")
        // For the top feeling, work is tagged on two of this week's three moods, and 2/3 rounds to
        // 67%.
        val root = view(id)
        assertFalse(shown(root, ViewIds.proLabel))
        // Calm 7 + Awesome 10 twice = 9 against Sad 2 last week; two moods today are one day logged.
        assertEquals(listOf("This Week", "Awesome", "↑ 350% vs last week", "2/7 days logged ✓", "Top feeling: work (67%)"), lines(root))
        // The colour bar takes the colour of the resolved type, Awesome here.
        assertEquals(Color.parseColor("#42CD6B"), (root.at<View>(ViewIds.moodColorBar).background as ColorDrawable).color)
        // An upward comparison is drawn in the green accent.
        assertEquals(StatusColors.greenAccent, root.at<TextView>(ViewIds.comparisonText).currentTextColor)

        // A tap anywhere on the root opens the moods link.
        root.at<View>(ViewIds.widgetRoot).performClick()
        assertEquals("solridex://moods", started()?.dataString)
    }

    @Test
    fun settingsScreenPeriodPicksTheModuleThatComputesTheWidget() {
        ReactTestApp.setItem("MOODTYPES", moodTypes)
        ReactTestApp.setItem("isSubscribed", "true")
        // The month-old Sad mood gives the month period a previous month to compare against.
        ReactTestApp.setItem("MOODS", "[" + mood(today, "Calm", "work") + "," + mood(today.minusMonths(1), "Sad") + "]")
        val id = place(MoodInsightsWidgetProvider::class.java, R.layout.mood_insights_layout)

        // Opens a fresh settings screen for this widget id each time, checks the four period rows
        // in order, and clicks the row at the given index. It returns the screen so its result can
        // be checked.
        fun choose(row: Int): Activity {
            val screen = Robolectric.buildActivity(MoodInsightsWidgetConfigActivity::class.java,
                Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
            val options = screen.findViewById<LinearLayout>(ViewIds.periodOptions)!!
            // Only LinearLayout children count as rows, so any other child of the options
            // container is skipped.
            val rows = (0 until options.childCount).map { options.getChildAt(it) }.filterIsInstance<LinearLayout>()
            assertEquals(listOf("This Week", "This Month", "This Year", "All Time"), rows.map { (it.getChildAt(0) as TextView).text.toString() })
            rows[row].performClick()
            return screen
        }

        val screen = choose(1)
        // Row 1 is saved as month, under a key suffixed with the widget id, in the preferences
        // file the widgets read.
        assertEquals("month", context.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE).getString("MOOD_INSIGHTS_PERIOD_$id", null))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
        // For the month, Calm 7 against last month's Sad 2 gives (7 - 2) / 2 = 250%, and one
        // logged day out of the month's length.
        assertEquals(listOf(today.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)), "Calm", "↑ 250% vs last month",
            "1/${today.lengthOfMonth()} days logged ✓", "Top feeling: work (100%)"), lines(view(id)))

        choose(2)
        // Only the first two lines are compared, and the year title is the bare year number.
        assertEquals(listOf(today.year.toString(), "Calm"), lines(view(id)).take(2))
        // All Time hides the comparison and top-feeling lines, so they read null, and it counts
        // moods instead of days.
        choose(3)
        // Both moods: (7 + 2) / 2 rounds to 5, nearest logged score 7.
        assertEquals(listOf("All Time", "Calm", null, "2 moods logged", null), lines(view(id)))
    }
}
