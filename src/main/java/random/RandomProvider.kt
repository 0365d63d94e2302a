/*
 * Turns each RandomSource draw into one call on the subclass's java.util.Random. nextBits with
 * bitCount 4 shifts right by 28, and its mask is -1 for any positive count.
 */
package random

import java.util.Random

/**
 * A [RandomSource] whose draws come from a [Random].
 */
public abstract class RandomProvider : RandomSource() {

    protected abstract val random: Random

    override fun nextInt(): Int = random.nextInt()

    override fun nextIntBound(until: Int): Int = random.nextInt(until)

    /**
     * The upper [bitCount] bits of one int; zero bits give 0.
     */
    override fun nextBits(bitCount: Int): Int = random.nextInt().ushr(32 - bitCount) and (-bitCount shr 31)

    override fun nextRawLong(): Long = random.nextLong()
}
