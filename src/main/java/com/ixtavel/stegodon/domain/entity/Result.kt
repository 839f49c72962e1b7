package com.ixtavel.stegodon.domain.entity

/**
 * A sealed class that encapsulates the outcome of an operation that can either
 * succeed with a value of type [T] or fail with an [Exception].
 */
sealed class Result<out T> {
    /**
     * The T: Any bound keeps nullable data out of Success.
     */
    data class Success<out T: Any>(val data: T) : Result<T>()
    /**
     * Result<Nothing> lets one Error fit any Result<T>.
     */
    data class Error(val exception: Exception) : Result<Nothing>()
}
