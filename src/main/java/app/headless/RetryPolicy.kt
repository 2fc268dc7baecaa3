package app.headless

/**
 * Whether and when a failed headless task runs again; delay is in milliseconds.
 */
internal interface RetryPolicy {
  fun canRetry(): Boolean
  val delay: Int
  fun update(): RetryPolicy
  fun copy(): RetryPolicy
}
