/*
 * Sends error and warning messages to two places: the JS console through RCTLog, and FrameworkLog
 * under the "ReactNative" tag. logErrorNoContext writes only to FrameworkLog. The JS side is
 * skipped when the context is null, when it has no active React instance, or when the priority is
 * below WARN.
 */
package app.cylavio

import android.util.Log
import com.facebook.react.bridge.ReactContext
import com.facebook.react.util.RCTLog
import logging.FrameworkLog

object ReactLogger {
  @JvmStatic
  fun logError(reactContext: ReactContext?, message: String) {
    logToJs(reactContext, message, Log.ERROR)
    FrameworkLog.error("ReactNative", message)
  }

  @JvmStatic
  fun logWarn(reactContext: ReactContext?, message: String) {
    logToJs(reactContext, message, Log.WARN)
    FrameworkLog.warn("ReactNative", message)
  }

  @JvmStatic
  fun logErrorNoContext(message: String) {
    FrameworkLog.error("ReactNative", message)
  }

  /**
   * Maps Android Log priorities to RCTLog level names; INFO shares "warn" with WARN, and unknown
   * values give "none".
   */
  private fun priorityToLevel(priority: Int): String {
    when (priority) {
      Log.VERBOSE, Log.DEBUG -> return "log"
      Log.INFO, Log.WARN -> return "warn"
      Log.ERROR -> return "error"
      else -> {}
    }
    return "none"
  }

  private fun logToJs(reactContext: ReactContext?, message: String?, priority: Int) {
    if (
      priority >= Log.WARN &&
      reactContext != null &&
      reactContext.hasActiveReactInstance() &&
      message != null
    ) {
      val logModule = reactContext.getJSModule(RCTLog::class.java)
      logModule.logIfNoNativeHook(priorityToLevel(priority), message)
    }
  }
}
