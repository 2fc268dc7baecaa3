/*
 * Launches the app through ReactTestApp and checks that its React host holds a live instance and
 * that the shown component is routinePlanner. It also checks that native modules can be found by
 * the names JavaScript uses.
 */
package com.solridex.habit.tracker

import com.solridex.habit.tracker.habits.WeekAnalyticsModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launchStartsTheHostAndJavaScriptFindsModulesByName() {
        val activity = ReactTestApp.start()
        // The !! throws if the host has no current React context once start returns.
        val context = (activity.application as MainApplication).reactHost.currentReactContext!!

        assertTrue(context.hasActiveReactInstance())
        assertEquals("routinePlanner", ReactTestApp.shownComponent(activity))
        assertTrue(context.getNativeModule("WeekAnalyticsModule") is WeekAnalyticsModule)
        assertTrue(context.getNativeModule("JournalProcessor") != null)
        assertTrue(context.getNativeModule("WidgetModule") is WidgetModule)
    }
}
