package error

import codes.ErrorCode

/**
 * [IllegalStateException] that carries an optional [ErrorCode].
 */
public class CodedException(
    public val code: ErrorCode? = null,
    override val cause: Throwable? = null,
    override val message: String? = null,
) : IllegalStateException()
