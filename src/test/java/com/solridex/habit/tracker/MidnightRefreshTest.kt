/*
 * Checks that the application's startup alone schedules a wake-up alarm for the next local
 * midnight, and that firing that alarm schedules the same instant again once the main looper has
 * run.
 */
package com.solridex.habit.tracker

import android.app.AlarmManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class MidnightRefreshTest {
    @Test
    fun appStartArmsTheMidnightRefreshAndItsReceiverReArmsIt() {
        val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // Start of tomorrow in the device time zone, as epoch milliseconds.
        assertEquals(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.triggerAtTime)
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)

        alarms.fireAlarm(alarm)
        // Firing removes the one-shot alarm, so the new alarm cannot have been set synchronously
        // inside fireAlarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Broadcast delivery waits on the main looper, so idling it lets the alarm's receiver run
        // and schedule again.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(alarm.triggerAtTime, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }
}
