/*
 * Asserts that EmptyKeyBytes built from three bytes still reports a zero-length bytes array.
 */
package app.bytes

import org.junit.Assert.assertEquals
import org.junit.Test

class EmptyKeyBytesTest {
  @Test
  fun bytesAreAlwaysEmpty() {
    assertEquals(0, EmptyKeyBytes(byteArrayOf(1, 2, 3)).bytes.size)
  }
}
