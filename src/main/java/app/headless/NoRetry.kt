/*
 * This retry policy never allows a retry. Reading delay or calling update throws
 * IllegalStateException, and copy returns the same singleton.
 */
package app.headless

internal object NoRetry : RetryPolicy {
  override fun canRetry(): Boolean = false
  override val delay: Int
    get() = error("Should not retrieve delay as canRetry is: " + canRetry())

  override fun update(): RetryPolicy {
    error("Should not update as canRetry is: " + canRetry())
  }

  override fun copy(): RetryPolicy = this
}
