/*
 * Robolectric tests of ReactLogger. With a running React instance, a warning or error reaches both
 * the JavaScript log and the system log; otherwise it reaches only the system log. ShadowLog
 * captures both logs by tag.
 */
package app.cylavio

import com.facebook.react.bridge.ReactContext
import com.solridex.habit.tracker.MainApplication
import com.solridex.habit.tracker.ReactTestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ReactLoggerTest {
  private fun javaScriptLog() = ShadowLog.getLogsForTag("ReactNativeJS").map { it.msg }

  /**
   * Pairs each message with its priority, where 5 is Log.WARN and 6 is Log.ERROR.
   */
  private fun systemLog() = ShadowLog.getLogsForTag("ReactNative").map { "${it.type} ${it.msg}" }

  @Test
  fun warningsAndErrorsReachJavaScriptWhileAnInstanceRuns() {
    // Starts the app's React host first; otherwise currentReactContext would be null and the !!
    // would throw.
    ReactTestApp.start()
    val context = (RuntimeEnvironment.getApplication() as MainApplication).reactHost.currentReactContext!!

    ReactLogger.logWarn(context, "habit list slow")
    ReactLogger.logError(context, "sync failed")

    assertEquals(
      listOf("RCTLog.logIfNoNativeHook[warn, habit list slow]", "RCTLog.logIfNoNativeHook[error, sync failed]"),
      javaScriptLog()
    )
    assertEquals(listOf("5 habit list slow", "6 sync failed"), systemLog())
  }

  @Test
  fun withoutAnActiveInstanceOnlyTheSystemLogHearsIt() {
    ReactLogger.logError(null, "no context")
    // A ReactContext built directly has no running instance behind it, so the logger treats it as
    // inactive.
    ReactLogger.logWarn(ReactContext(RuntimeEnvironment.getApplication()), "not started")
    ReactLogger.logErrorNoContext("plain")

    assertEquals(emptyList<String>(), javaScriptLog())
    assertEquals(listOf("6 no context", "5 not started", "6 plain"), systemLog())
  }
}
