package com.galneto.healthcare.milo.util

import androidx.work.ListenableWorker

import java.io.IOException

import retrofit2.HttpException

/**
 * Convert [Result] to [ListenableWorker.Result] by also checking errors (e.g. to trigger a retry by the worker).
 */
fun <T> Result<T>.toWorkerResult() = when {
    isSuccess -> ListenableWorker.Result.success()
    isRetryable() -> ListenableWorker.Result.retry()
    else -> ListenableWorker.Result.failure()
}

/**
 * A success carries no exception and so is never retryable.
 */
fun <T> Result<T>.isRetryable() =
    exceptionOrNull()?.let { throwable ->
        throwable.isServerError() || throwable.isIOException()
    } ?: false

/**
 * Integer division keeps the hundreds digit: 503 / 100 = 5, so any 5xx retries while 4xx fails.
 */
private fun Throwable.isServerError() = this is HttpException && code() / 100 == 5

private fun Throwable.isIOException() = this is IOException
