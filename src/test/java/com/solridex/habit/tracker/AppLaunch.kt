package com.solridex.habit.tracker

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The README's start command: runs the app in Robolectric (MainApplication from the manifest,
 * MainActivity launched and shown) and prints the native modules its ReactHost registered.
 */
@RunWith(RobolectricTestRunner::class)
class AppLaunch {
    @Test
    fun start() {
        val activity = ReactTestApp.start()
        println("${activity.javaClass.simpleName} shown, main component: ${ReactTestApp.shownComponent(activity)}")
        ShadowLog.getLogsForTag("ReactHost").forEach { println(it.msg) }
    }
}
