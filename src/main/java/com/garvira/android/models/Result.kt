package com.garvira.android.models

/** The outcome of a request kept in the store: its value, or the error it failed with. */
sealed class Result<out T> {
    data class Success<out T>(val value: T) : Result<T>()

    data class Failure(val error: Throwable?) : Result<Nothing>()
}
