package ui.size

/**
 * Checks if the [Size] is not specified.
 */
@Suppress("NOTHING_TO_INLINE")
public inline val Size.isUnspecified: Boolean get() = this == Size.UNSPECIFIED
