package io.refiner.shared.model

/**
 * One step of a request: loading, its response or its error message. [empty] marks the
 * placeholder that holds before any request.
 */
data class DataState<T>(
    val response: T? = null,
    val errorMsg: String? = null,
    val isLoading: Boolean = false,
    val empty: Boolean = false,
)
