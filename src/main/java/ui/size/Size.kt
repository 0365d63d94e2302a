/*
 * Pairs a width and height Dimension with value equality, so UNSPECIFIED, with both sides
 * undefined, matches any Size built the same way, which isUnspecified relies on.
 */
package ui.size

public class Size(
    public val width: Dimension,
    public val height: Dimension,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Size) return false

        if (this.width != other.width) return false
        if (this.height != other.height) return false

        return true
    }

    override fun hashCode(): Int {
        // Px(2) by Px(3) hashes to 31 * 2 + 3 = 65.
        var result = width.hashCode()
        result = 31 * result + height.hashCode()
        return result
    }

    override fun toString(): String {
        return "Size(width=$width, height=$height)"
    }

    public companion object {

        public val UNSPECIFIED: Size = Size(Dimension.Undefined, Dimension.Undefined)
    }
}
