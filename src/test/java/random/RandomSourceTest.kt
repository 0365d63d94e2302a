/*
 * Checks RandomSource.Default.nextLongRange on the half-open range [from, until). Five hundred
 * draws per range must all land inside it, for widths of one, powers of two below, at and above
 * 2^32, a non-power of two, and a width larger than Long.MAX_VALUE. An empty range must throw
 * IllegalArgumentException.
 */
package random

import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RandomSourceTest {

    @Test
    fun nextLongRangeStaysInsideEachKindOfRange() {
        val ranges = listOf(
            5L to 6L, // a single value
            0L to 8L, // a power of two below 2^32
            -3L to (1L shl 32) - 3, // exactly 2^32
            100L to 100L + (1L shl 40), // a power of two above 2^32
            10L to 15L, // no power of two
            -10L to Long.MAX_VALUE, // wider than Long.MAX_VALUE
        )
        for ((from, until) in ranges) {
            repeat(500) {
                val value = RandomSource.Default.nextLongRange(from, until)
                assertTrue("$value in [$from, $until)", value in from until until)
            }
        }
        // Missing any of the eight values in 500 uniform draws has a probability near 8·(7/8)^500,
        // about 1e-28, so this check only fails if some value is never produced.
        val small = List(500) { RandomSource.Default.nextLongRange(0, 8) }.toSet()
        assertTrue("all of 0..7 drawn: $small", small == (0L..7L).toSet())
    }

    @Test
    fun anEmptyRangeIsRejected() {
        assertThrows(IllegalArgumentException::class.java) { RandomSource.Default.nextLongRange(5, 5) }
    }
}
