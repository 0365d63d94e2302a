/*
 * Resolves immediately to the Size it was built with; equality and hashing follow that size.
 */
package ui.size

internal class FixedSize(
    private val size: Size,
) : ResolvableSize {

    override suspend fun resolve(): Size = size

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return (other is FixedSize && size == other.size)
    }

    override fun hashCode(): Int {
        return size.hashCode()
    }
}
