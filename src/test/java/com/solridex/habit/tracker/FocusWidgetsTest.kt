/*
 * Covers the focus stats widget and the per-tag focus categories list under Robolectric. Sessions
 * are written as one JSON array under FOCUS_SESSIONS. Each has an instant start time, a type where
 * 1 counts as focus and 2 as a break, and a duration in seconds. The stats widget's period comes
 * from its settings screen or is saved directly with savePeriod. The categories rows are read from
 * the RemoteViews factory of its service.
 */
package com.solridex.habit.tracker

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import com.solridex.habit.tracker.StatisticsWidgetHost.configure
import com.solridex.habit.tracker.StatisticsWidgetHost.context
import com.solridex.habit.tracker.StatisticsWidgetHost.place
import com.solridex.habit.tracker.StatisticsWidgetHost.placeLockedThenSubscribe
import com.solridex.habit.tracker.StatisticsWidgetHost.weekMonthYear
import com.solridex.habit.tracker.StatisticsWidgetHost.result
import com.solridex.habit.tracker.StatisticsWidgetHost.shown
import com.solridex.habit.tracker.StatisticsWidgetHost.text
import com.solridex.habit.tracker.StatisticsWidgetHost.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class FocusWidgetsTest {
    private val today = LocalDate.now()
    /**
     * Midday keeps today's sessions clear of both day bounds.
     */
    private val noon = today.atTime(12, 0)

    /**
     * Converts the local time through the default zone into an instant string, the form startTime
     * is stored in; extra is raw JSON after duration and must start with a comma.
     */
    private fun session(at: LocalDateTime, seconds: Int, type: Int = 1, extra: String = "") =
        """{"startTime":"${at.atZone(ZoneId.systemDefault()).toInstant()}","type":$type,"completed":true,"duration":$seconds$extra}"""

    /**
     * Replaces the whole session list on each call.
     */
    private fun sessions(vararg s: String) = ReactTestApp.setItem("FOCUS_SESSIONS", s.joinToString(",", "[", "]"))

    @Test
    fun statsWidgetIsLockedUntilSubscribedThenShowsFocusAndBreakTimeForThePeriodPickedInSettings() {
        // Today: focus 50m (actual time) and 15m (planned time), a 5m break; a 10m focus yesterday.
        sessions(session(noon, 1, extra = ""","actualDuration":3000"""), session(noon, 900), session(noon, 300, type = 2),
            session(noon.minusDays(1), 600))
        val id = placeLockedThenSubscribe(FocusStatsTodayWidgetProvider::class.java, R.layout.focus_stats_widget, R.id.proLockedText, R.id.focusedText)
        // Today's focus is 3000 seconds (actualDuration, not the 1-second duration) plus 900,
        // which is 65 minutes. Adding the 5-minute break gives 1h 10m, and 65 minutes over the two
        // focus sessions rounds down to 32m.
        assertEquals(listOf("Today", "1h 5m focused", "3 sessions • 32m avg", "1h 10m", "5m"),
            listOf(R.id.periodLabel, R.id.focusedText, R.id.sessionSummary, R.id.totalTimeValue, R.id.breakTimeValue).map { text(id, it) })

        val screen = configure(FocusStatsTodayConfigActivity::class.java, id)
        screen.requireViewById<RadioButton>(R.id.periodAllTime).isChecked = true
        screen.requireViewById<TextView>(R.id.submitButton).performClick()
        assertEquals(Activity.RESULT_OK to id, result(screen))
        assertEquals("All Time", text(id, R.id.periodLabel))
        // All Time also takes yesterday's 10 minutes: 65 + 10 = 75, shown as 1h 15m.
        assertEquals("1h 15m focused", text(id, R.id.focusedText))
    }

    @Test
    fun statsWidgetShowsTheProLabelAloneOnceTheSubscriptionLapses() {
        ReactTestApp.setItem("isSubscribed", "true")
        sessions(session(noon, 600))
        val id = place(FocusStatsTodayWidgetProvider::class.java, R.layout.focus_stats_widget)
        assertEquals("10m", text(id, R.id.totalTimeValue))

        ReactTestApp.setItem("isSubscribed", "false")
        // A view counts as on screen only when it and every ancestor up the parent chain are
        // VISIBLE, so a hidden container hides its children too.
        val onScreen = listOf(R.id.proLockedText, R.id.totalTimeLabel, R.id.totalTimeValue, R.id.breakTimeLabel, R.id.breakTimeValue)
            .filter { generateSequence(view(id).requireViewById<View>(it)) { v -> v.parent as? View }.all { v -> v.visibility == View.VISIBLE } }
        assertEquals(listOf(R.id.proLockedText), onScreen)
    }

    @Test
    fun eachPeriodTakesSessionsFromItsFirstSecondUpToItsEnd() {
        ReactTestApp.setItem("isSubscribed", "true")
        ReactTestApp.setItem("DAY_OF_WEEK", "1")
        // All time runs from 2000 to a hundred years from now: 99 years ahead is in, 101 out.
        val bounds = mapOf("today" to (today to today.plusDays(1))) + weekMonthYear(today) +
            mapOf("allTime" to (LocalDate.of(2000, 1, 1) to today.plusYears(101)))
        for ((period, range) in bounds) {
            val id = place(FocusStatsTodayWidgetProvider::class.java, R.layout.focus_stats_widget)
            FocusStatsTodayConfigActivity.savePeriod(context, id, period)
            val (start, end) = range.first.atStartOfDay() to range.second.atStartOfDay()
            // All time's end here lies past its real bound, so the last counted session is placed
            // 99 years ahead instead of one second before end.
            val lastIn = if (period == "allTime") today.plusYears(99).atStartOfDay() else end.minusSeconds(1)
            // These are 1, 2, 4 and 8 minutes; only the first-second and last-in sessions should
            // count, summing to 3m.
            sessions(session(start, 60), session(lastIn, 120), session(start.minusSeconds(1), 240), session(end, 480))
            assertEquals(period, "3m focused", text(id, R.id.focusedText))
        }
    }

    @Test
    fun categoriesWidgetIsLockedUntilSubscribedAndListsThisWeeksFocusTimePerTag() {
        val id = placeLockedThenSubscribe(FocusCategoriesWidgetProvider::class.java, R.layout.focus_categories_widget, R.id.messageText, R.id.widgetList)
        assertTrue(shown(id, R.id.widgetList))
        assertFalse(shown(id, R.id.messageText))

        // "deep": 45m this week (its break and last year's session left out); no tag, null or empty: 15m.
        sessions(session(noon, 1800, extra = ""","tagId":"deep""""), session(noon, 900, extra = ""","tagId":"deep""""),
            session(noon, 5000, type = 2, extra = ""","tagId":"deep""""), session(noon.minusYears(1), 999, extra = ""","tagId":"deep""""),
            session(noon, 600), session(noon, 200, extra = ""","tagId":null"""), session(noon, 100, extra = ""","tagId":"""""))
        // Builds the list factory for this week in the light theme.
        val factory = Robolectric.setupService(FocusCategoriesRemoteViewsService::class.java)
            .onGetViewFactory(Intent().putExtra("period", "week").putExtra("isDark", false))
        // Called first, as a host would before asking for the count and rows.
        factory.onCreate()
        // Each row's RemoteViews is inflated into a throwaway parent so its texts and bar can be
        // read.
        val rows = (0 until factory.count).map { factory.getViewAt(it).apply(context, FrameLayout(context)) }
        // deep has 1800 + 900 = 2700 seconds, or 45m. The untagged, null and empty tags share 600
        // + 200 + 100 = 900 seconds, or 15m. Of the 60 minutes, these are 75% and 25%.
        assertEquals(listOf(listOf("deep", "45m", "(75%)"), listOf("uncategorized", "15m", "(25%)")),
            rows.map { row -> listOf(R.id.fc_n, R.id.fc_d, R.id.fc_p).map { row.requireViewById<TextView>(it).text.toString() } })
        assertEquals(listOf(75, 25), rows.map { it.requireViewById<ProgressBar>(R.id.fc_bar).progress })
    }
}
