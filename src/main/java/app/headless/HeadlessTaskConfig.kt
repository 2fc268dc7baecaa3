/*
 * Holds the parameters for one headless task run: the key, the data map, the start delay and the
 * retry settings. The copy constructor calls copy() on the data map and on the retry policy rather
 * than sharing those references.
 */
package app.headless

import com.facebook.react.bridge.WritableMap

internal class HeadlessTaskConfig @JvmOverloads constructor(
  val taskKey: String,
  val data: WritableMap,
  val delay: Long = 0L,
  val allowRetry: Boolean = false,
  val retryPolicy: RetryPolicy? = NoRetry
) {
  constructor(config: HeadlessTaskConfig) : this(
    config.taskKey,
    config.data.copy(),
    config.delay,
    config.allowRetry,
    config.retryPolicy?.copy()
  )
}
