/*
 * Receives an elapsed time in milliseconds; Kotlin lambdas can implement it.
 */
package app.timing

fun interface ImageTimingCallback {
  fun onTiming(elapsedMs: Long)
}
