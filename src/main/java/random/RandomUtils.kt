/*
 * Range and bit helpers for random; fastLog2(8) is 3.
 */
package random

/**
 * Fails when until <= from, so [5, 5) is rejected.
 */
internal fun checkRangeBounds(from: Long, until: Long) {
    require(until > from) { "Random range is empty: [$from, $until)." }
}

/**
 * The index of the highest set bit.
 */
internal fun fastLog2(value: Int): Int = 31 - Integer.numberOfLeadingZeros(value)
