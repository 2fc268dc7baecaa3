/*
 * Checks that LoadTimingListener reports, through its callback, the milliseconds between onSubmit
 * and onFinalImageSet for the same image id.
 */
package app.timing

import org.junit.Assert.assertTrue
import org.junit.Test

class LoadTimingListenerTest {
  @Test
  fun reportsTheMillisecondsFromSubmitToFinalImage() {
    var reported = -1L
    val listener = LoadTimingListener { reported = it }

    val before = System.currentTimeMillis()
    listener.onSubmit("cover", null)
    Thread.sleep(40)
    listener.onFinalImageSet("cover", null, null)
    // The upper bound is the whole span measured around both calls, so the report must lie between
    // the 40 ms sleep and that span.
    val most = System.currentTimeMillis() - before

    assertTrue("reported $reported, at most $most", reported in 40..most)
  }
}
