/*
 * Defines a random source whose subclasses supply int, bounded int, bit and raw long draws, from
 * which nextLongRange derives a uniform long in [from, until). The companion Default forwards
 * every call to a platform source, so RandomSource itself works as a ready generator.
 */
package random

import java.io.Serializable
import runtime.PlatformRandoms

public abstract class RandomSource {

    public abstract fun nextInt(): Int

    public abstract fun nextIntBound(until: Int): Int

    public abstract fun nextBits(bitCount: Int): Int

    public abstract fun nextRawLong(): Long

    public open fun nextLongRange(from: Long, until: Long): Long {
        checkRangeBounds(from, until)

        // n wraps to zero or below when the range is wider than Long.MAX_VALUE, e.g. from =
        // Long.MIN_VALUE, until = 1, which sends control to the fallback loop.
        val n = until - from

        if (n > 0) {
            val rnd: Long
            // n and -n keeps only the lowest set bit, which equals n just for powers of two, e.g.
            // 8 and -8 is 8.
            if ((n and -n) == n) {
                // n is a power of two: take just the needed random bits
                val nLow = n.toInt()
                val nHigh = (n ushr 32).toInt()
                // nLow is zero only when n is 2^32 or larger; then the high bits come from nHigh
                // and the low 32 bits from a full nextInt.
                rnd = if (nLow != 0) {
                    nextBits(fastLog2(nLow)).toLong() and 0xFFFFFFFFL
                } else if (nHigh != 1) {
                    (nextBits(fastLog2(nHigh)).toLong() shl 32) + (nextInt().toLong() and 0xFFFFFFFFL)
                } else {
                    // Reached only when n is exactly 2^32, where one unsigned 32-bit int covers 0
                    // to 2^32 - 1.
                    nextInt().toLong() and 0xFFFFFFFFL
                }
            } else {
                // Rejection sampling keeps the result uniform
                var bits: Long
                var value: Long
                do {
                    // Dropping the top bit leaves a non-negative 63-bit value, so the remainder is
                    // never negative.
                    bits = nextRawLong() ushr 1
                    // A negative sum means bits lies in the last, incomplete block of n values;
                    // accepting it would favour small remainders.
                    value = bits % n
                } while (bits - value + (n - 1) < 0L)
                rnd = value
            }
            return from + rnd
        } else {
            // The range does not fit into a positive Long: draw until a value falls inside it
            while (true) {
                // The range then spans at least half of all longs, so each draw lands inside with
                // probability at least one half.
                val next = nextRawLong()
                if (from <= next && next < until) return next
            }
        }
    }

    public companion object Default : RandomSource(), Serializable {
        private val default: RandomSource = PlatformRandoms.defaultRandomSource()

        override fun nextInt(): Int = default.nextInt()

        override fun nextIntBound(until: Int): Int = default.nextIntBound(until)

        override fun nextBits(bitCount: Int): Int = default.nextBits(bitCount)

        override fun nextRawLong(): Long = default.nextRawLong()

        override fun nextLongRange(from: Long, until: Long): Long = default.nextLongRange(from, until)
    }
}
