/*
 * Fetches and stores the employee record in a WorkManager job, and maps the outcome onto
 * WorkManager results. enqueueEmployeeFetchWork schedules the job as unique work that needs a
 * network connection. doWork skips the fetch when there are no credentials; otherwise it turns a
 * failed fetch into a retry or a failure, depending on the exception.
 */
package com.galneto.healthcare.milo.auth.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException
import timber.log.Timber

internal class EmployeeFetchWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context.applicationContext, params) {

    override suspend fun doWork(): Result {
        return if (!AuthUtil().hasCredentials) {
            // This returns success rather than failure, so WorkManager does not retry the job
            // while there are no credentials.
            Result.success()
        } else {
            val authUtil = AuthUtil()
            val result = authUtil.fetchAndStoreEmployee()
            if (result.isSuccess) {
                Result.success()
            } else {
                // Cancellation is rethrown so the coroutine stops, and server errors and
                // IOExceptions are retried. For example, HTTP 503 is logged and retried, while 404
                // fails without a log.
                when (val exception = result.exceptionOrNull()) {
                    is CancellationException -> throw exception
                    is HttpException -> {
                        if (exception.code() in HTTP_SERVER_ERROR_CODE_RANGE) {
                            Timber.e(exception, "HTTP %s", exception.code())
                            Result.retry()
                        } else {
                            Result.failure()
                        }
                    }
                    is IOException -> Result.retry()
                    else -> {
                        Timber.e(exception)
                        Result.failure()
                    }
                }
            }
        }
    }

    companion object {
        private const val EMPLOYEE_FETCH_WORK_NAME = "employee_fetch_work"
        private val HTTP_SERVER_ERROR_CODE_RANGE = 500..599

        fun enqueueEmployeeFetchWork(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val fetchWorkRequest = OneTimeWorkRequestBuilder<EmployeeFetchWorker>()
                .setConstraints(constraints)
                .build()
            // REPLACE cancels any pending or running fetch under the same name, so repeated
            // updates leave a single fetch.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(EMPLOYEE_FETCH_WORK_NAME, ExistingWorkPolicy.REPLACE, fetchWorkRequest)
        }
    }
}
