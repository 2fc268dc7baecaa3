/*
 * Measures how long an image load takes. onSubmit stamps the start time, and onFinalImageSet
 * stamps the end and passes the difference in milliseconds to the optional callback. A reused
 * listener measures from the most recent submit.
 */
package app.timing

import android.graphics.drawable.Animatable
import controller.BaseControllerListener

class LoadTimingListener(private val listener: ImageTimingCallback?) :
  BaseControllerListener() {
  private var startTime: Long = -1
  private var endTime: Long = -1
  override fun onSubmit(id: String, callerContext: Any?) {
    startTime = System.currentTimeMillis()
  }

  override fun onFinalImageSet(
    id: String,
    imageInfo: Any?,
    animatable: Animatable?
  ) {
    endTime = System.currentTimeMillis()
    listener?.onTiming(endTime - startTime)
  }
}
