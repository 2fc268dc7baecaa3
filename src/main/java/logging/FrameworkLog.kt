/*
 * Sends error and warning messages to Android's Log under the caller's tag.
 */
package logging

import android.util.Log

object FrameworkLog {
  fun error(tag: String, msg: String) {
    Log.e(tag, msg)
  }

  fun warn(tag: String, msg: String) {
    Log.w(tag, msg)
  }
}
