package codes

/**
 * A code that tells which error a [error.CodedException] stands for.
 */
public interface ErrorCode
