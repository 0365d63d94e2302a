/*
 * resolve suspends, so obtaining the Size may have to wait.
 */
package ui.size

/**
 * A [Size] that may need work to be known.
 */
public interface ResolvableSize {

    public suspend fun resolve(): Size
}
