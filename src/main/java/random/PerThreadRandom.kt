/*
 * Gives each thread its own java.util.Random, created on that thread's first access.
 */
package random

import java.util.Random

public class PerThreadRandom : RandomProvider() {

    private val threadLocal = RandomHolder()
    override val random: Random get() = threadLocal.get()

    private class RandomHolder : ThreadLocal<Random>() {

        override fun initialValue() = Random()
    }
}
