/*
 * Seeds the JOURNAL list and checks the journal stats widget twice. Locked, its cards are hidden
 * and taps do nothing. After subscribing, it shows counts and streaks, and a tap opens
 * MainActivity.
 */
package com.solridex.habit.tracker

import android.view.View
import app.habit.calendar.ViewIds
import com.solridex.habit.tracker.CalendarWidgetHost.at
import com.solridex.habit.tracker.CalendarWidgetHost.day
import com.solridex.habit.tracker.CalendarWidgetHost.place
import com.solridex.habit.tracker.CalendarWidgetHost.shown
import com.solridex.habit.tracker.CalendarWidgetHost.started
import com.solridex.habit.tracker.CalendarWidgetHost.text
import com.solridex.habit.tracker.CalendarWidgetHost.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class JournalStatsWidgetTest {
    @Test
    fun subscribersSeeTotalsAndStreaksFromTheJournalAndTapOpensTheApp() {
        // ISO-8601 in UTC with milliseconds, the form a createdAt value is written in.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Written today (twice: by date and by createdAt), the two days before, and a four-day
        // run ten days back; an entry without any date is not counted.
        val dated = listOf(0L, -1, -2, -10, -11, -12, -13).map { """{"date":"${day(it)}"}""" }
        ReactTestApp.setItem("JOURNAL", (dated + """{"createdAt":"${iso.format(Date())}"}""" + "{}").joinToString(",", "[", "]"))
        val id = place(JournalStatsWidgetProvider::class.java, R.layout.journal_stats_widget)
        assertEquals("SolriDex Pro", text(view(id), ViewIds.journal_stats_pro_message))
        assertFalse(shown(view(id), ViewIds.total_entries_card))
        // A tap while locked starts no activity.
        view(id).at<View>(ViewIds.habit_list_bg).performClick()
        assertNull(started())

        ReactTestApp.setItem("isSubscribed", "true")
        val root = view(id)
        assertFalse(shown(root, ViewIds.journal_stats_pro_message))
        assertEquals("Journal Statistics", text(root, ViewIds.journal_stats_title))
        val values = listOf(ViewIds.total_entries_value, ViewIds.current_streak_value, ViewIds.best_streak_value, ViewIds.days_written_value)
        // The eight entries are the seven dated ones plus the createdAt one, with the empty object
        // left out. The current streak is today and the two days before, 3, and the best is the
        // run from 10 to 13 days back, 4. Today counts once among the 7 days written.
        assertEquals(listOf("8", "3", "4", "7"), values.map { text(root, it) })

        root.at<View>(ViewIds.habit_list_bg).performClick()
        assertEquals(MainActivity::class.java.name, started()?.component?.className)
    }
}
