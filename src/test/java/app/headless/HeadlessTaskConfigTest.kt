/*
 * Checks HeadlessTaskConfig's copy constructor and its default retry policy. A copy must keep its
 * own data map and a distinct retry policy that still allows a retry. A config built without a
 * policy gets one whose canRetry is false and whose delay and update throw IllegalStateException.
 */
package app.headless

import com.facebook.react.bridge.Arguments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HeadlessTaskConfigTest {
  /** A policy allowing a number of further attempts. */
  private class CountingRetry(private val left: Int) : RetryPolicy {
    override fun canRetry() = left > 0
    override val delay = 1000
    /**
     * update returns a policy with one attempt fewer, while copy keeps the same count.
     */
    override fun update() = CountingRetry(left - 1)
    override fun copy() = CountingRetry(left)
  }

  @Test
  fun copyHoldsItsOwnDataAndRetryPolicy() {
    val data = Arguments.createMap().apply { putString("habitId", "h1") }
    val config = HeadlessTaskConfig("SyncHabits", data, 5000L, true, CountingRetry(1))

    val copy = HeadlessTaskConfig(config)
    // Changing the source map after copying must not reach the copy's data, which still holds h1.
    data.putString("habitId", "h2")

    assertEquals("{habitId=h1}", copy.data.toString())
    assertEquals(listOf("SyncHabits", 5000L, true), listOf(copy.taskKey, copy.delay, copy.allowRetry))
    assertNotSame(config.retryPolicy, copy.retryPolicy)
    assertTrue(copy.retryPolicy!!.canRetry())
  }

  @Test
  fun noRetryNeverRetries() {
    val policy = HeadlessTaskConfig(HeadlessTaskConfig("SyncHabits", Arguments.createMap())).retryPolicy!!

    assertFalse(policy.canRetry())
    assertThrows(IllegalStateException::class.java) { policy.delay }
    assertThrows(IllegalStateException::class.java) { policy.update() }
  }
}
