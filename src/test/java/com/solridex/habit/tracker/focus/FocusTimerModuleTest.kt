/*
 * Tests FocusTimerModule under Robolectric by saving a timer with saveTimerState and reading it
 * back through getTimerState after each update call, to see which fields each update rewrites. A
 * second test follows a session from pause through resume to a pending completion. It then clears
 * both the completion and the timer, after which an update finds nothing to change. Every call
 * goes through settle, and the tests read either its resolved value or its result map.
 */
package com.solridex.habit.tracker.focus

import com.solridex.habit.tracker.ReactTestApp
import com.solridex.habit.tracker.assertEntries
import com.solridex.habit.tracker.result
import com.solridex.habit.tracker.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FocusTimerModuleTest {
    /**
     * A getter, so the module is looked up from ReactTestApp under its registered name on every
     * use.
     */
    private val timer get() = ReactTestApp.module<FocusTimerModule>("FocusTimerModule")
    private fun state() = settle { timer.getTimerState(it) }

    @Test
    fun savedTimerIsReadBackThroughPauseDurationChangeResumeAndNewMetadata() {
        assertEquals(true, settle { timer.saveTimerState(1_700_000_000.0, 1500, 1, "work", "read", it) }.value)
        assertEquals(mapOf("startTime" to 1_700_000_000.0, "duration" to 1500, "isPaused" to false, "sessionType" to 1,
            "elapsedAtPause" to 0, "pausedTime" to "", "tagId" to "work", "note" to "read"), state().result)

        // Pausing at 300 s elapsed sets isPaused and stores the given clock text, which the
        // duration change below then rewrites.
        settle { timer.updatePauseState(300, "20:00", it) }
        // 1800 s with 300 s already run leaves 25 minutes on the paused clock.
        assertEquals(true, settle { timer.updateDuration(1800, it) }.value)
        assertEntries(mapOf("isPaused" to true, "elapsedAtPause" to 300, "duration" to 1800, "pausedTime" to "25:00"), state().result)

        // Resuming with a new start clears the pause fields back to false, 0 and "".
        settle { timer.updateResumeState(1_700_000_300.0, it) }
        // A null tag drops tagId from the stored state while the note is replaced, so the expected
        // map below has no tagId key.
        settle { timer.updateSessionMetadata(null, "deep work", it) }
        assertEquals(mapOf("startTime" to 1_700_000_300.0, "duration" to 1800, "isPaused" to false, "sessionType" to 1,
            "elapsedAtPause" to 0, "pausedTime" to "", "note" to "deep work"), state().result)
    }

    @Test
    fun expiredSessionBecomesAPendingCompletionUntilCleared() {
        settle { timer.saveTimerState(1_700_000_000.0, 1500, 3, "work", null, it) }
        settle { timer.updatePauseState(60, "24:00", it) }
        // While the session is paused, no completion is reported.
        assertNull(settle { timer.getPendingCompletion(it) }.value)

        settle { timer.updateResumeState(1_700_000_100.0, it) }
        // endTime is the resumed start plus the duration: 1_700_000_100 + 1500 = 1_700_001_600.
        // The 60 s run before the pause does not lower actualDuration, and the null note leaves no
        // note key.
        val completion = mapOf("startTime" to 1_700_000_100.0, "endTime" to 1_700_001_600.0, "duration" to 1500,
            "actualDuration" to 1500, "sessionType" to 3, "tagId" to "work", "completed" to true, "interrupted" to false)
        assertEquals(completion, settle { timer.getPendingCompletion(it) }.result)
        // Read again, it comes back from storage, where numbers are kept as JSON numbers.
        assertEquals(completion.mapValues { (_, v) -> if (v is Number) v.toDouble() else v },
            settle { timer.getPendingCompletion(it) }.result.mapValues { (_, v) -> if (v is Number) v.toDouble() else v })

        assertEquals(true, settle { timer.clearPendingCompletion(it) }.value)
        assertNull(settle { timer.getPendingCompletion(it) }.value)
        assertEquals(true, settle { timer.clearTimerState(it) }.value)
        assertNull(state().value)
        // With no stored timer, updateDuration resolves false rather than rejecting.
        assertEquals(false, settle { timer.updateDuration(900, it) }.value)
    }

    @Test
    fun defaultAlarmSoundIsTheSystemAlarmUri() {
        assertEquals("content://settings/system/alarm_alert", settle { timer.getDefaultAlarmSound(it) }.value)
    }
}
