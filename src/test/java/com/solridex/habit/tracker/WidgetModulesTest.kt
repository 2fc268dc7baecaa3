/*
 * Calls two native modules the way the JavaScript side does. The widget updater's refresh is
 * checked through the broadcasts Robolectric records, and WidgetModule.setItem is checked in the
 * shared preferences file the widgets read.
 */
package com.solridex.habit.tracker

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetModulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun refreshWidgetsAsksEveryWidgetFamilyOfThisAppToRedraw() {
        val updater = ReactTestApp.module<WidgetUpdaterModule>("WidgetUpdater")
        // Cleared, so that only the refresh's broadcasts are compared.
        shadowOf(app).clearBroadcastIntents()

        updater.refreshWidgets()

        val sent = shadowOf(app).broadcastIntents
        // Order matters: the general update action comes first, then one action per widget family,
        // eleven in all.
        assertEquals(listOf("com.solridex.habit.tracker.UPDATE_WIDGETS") + listOf("CALENDAR", "DRINK", "TODAY", "MOOD_CALENDAR",
            "MOOD_INSIGHTS", "EXPENSE_BALANCE", "EXPENSE_BUDGET", "JOURNAL_STATS", "FOCUS_STATS", "FOCUS_CATEGORIES")
            .map { "com.solridex.UPDATE_${it}_WIDGETS" }, sent.map { it.action })
        // Each of the eleven broadcasts is limited to this package.
        assertEquals(List(11) { app.packageName }, sent.map { it.`package` })
    }

    @Test
    fun setItemStoresEachValueWhereTheWidgetsReadIt() {
        ReactTestApp.setItem("HABITS", "[{\"id\":\"h1\"}]")
        ReactTestApp.setItem("lang", "fr")
        // The second write to the same key replaces the first.
        ReactTestApp.setItem("lang", "de")

        val prefs = app.getSharedPreferences("group.habit.tracker", Context.MODE_PRIVATE)
        // Filtering to these two keys ignores anything else stored in the file.
        assertEquals(mapOf("HABITS" to "[{\"id\":\"h1\"}]", "lang" to "de"), prefs.all.filterKeys { it in setOf("HABITS", "lang") })
    }
}
