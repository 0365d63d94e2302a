/*
 * Returns a new PerThreadRandom each time it is called.
 */
package runtime

import random.PerThreadRandom
import random.RandomSource

internal object PlatformRandoms {

    fun defaultRandomSource(): RandomSource = PerThreadRandom()
}
