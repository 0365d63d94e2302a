/*
 * Models one side of a size; Px compares and hashes by its pixel value, while Undefined is a
 * single shared object.
 */
package ui.size

// A dimension is either a positive pixel value or undefined.
public sealed class Dimension {

    public class Px(public val px: Int) : Dimension() {

        init {
            // Zero or negative pixels, e.g. Px(0), fail with IllegalArgumentException.
            require(px > 0) { "px must be > 0." }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            return (other is Px && px == other.px)
        }

        override fun hashCode(): Int {
            return px.hashCode()
        }

        /**
         * Prints the bare number, so a Size shows as Size(width=100, height=Dimension.Undefined).
         */
        override fun toString(): String {
            return px.toString()
        }
    }

    public object Undefined : Dimension() {

        override fun toString(): String {
            return "Dimension.Undefined"
        }
    }
}
