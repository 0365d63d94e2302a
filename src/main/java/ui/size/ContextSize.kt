/*
 * Resolves to a square whose side is the larger display dimension in pixels, e.g. 1080x2400 gives
 * 2400x2400; instances are equal when their contexts are equal.
 */
package ui.size

import android.content.Context
import kotlin.math.max

internal class ContextSize(
    private val context: Context,
) : ResolvableSize {

    override suspend fun resolve(): Size = context.resources.displayMetrics.run {
        // Px rejects non-positive values, so a zero-sized display makes resolve throw.
        Dimension.Px(max(widthPixels, heightPixels)).let {
            Size(it, it)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return (other is ContextSize && context == other.context)
    }

    override fun hashCode(): Int {
        return context.hashCode()
    }
}
