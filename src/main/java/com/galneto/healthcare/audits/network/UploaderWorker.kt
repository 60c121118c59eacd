/*
 * Background WorkManager job that builds an uploader from its input data and runs it once. The
 * user agent is required; logging defaults to off and the page size defaults to 10. An IOException
 * asks WorkManager to retry, while any other exception is logged and fails the job.
 */
package com.galneto.healthcare.audits.network

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.galneto.healthcare.audits.utils.AuditsRepositoryFactory
import java.io.IOException
import timber.log.Timber

class UploaderWorker(
    context: Context,
    private val params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            // A missing user agent throws IllegalArgumentException, which the generic catch turns
            // into failure rather than retry.
            val userAgent = requireNotNull(params.inputData.getString(USER_AGENT))
            val repository = AuditsRepositoryFactory.create(applicationContext)
            val uploader = AuditsUploader(
                repository,
                AuditsRetrofitServiceFactory(
                    userAgent,
                    params.inputData.getBoolean(LOGGING_ENABLED, false)
                ),
                params.inputData.getInt(BATCH_SIZE, DEFAULT_BATCH_SIZE)
            )
            uploader.upload()
            Result.success()
        } catch (ex: IOException) {
            Result.retry()
        } catch (ex: Exception) {
            Timber.e(ex)
            Result.failure()
        }
    }

    companion object {
        const val DEFAULT_BATCH_SIZE = 10
        const val DEFAULT_TIME_INTERVAL = 10
        const val USER_AGENT = "user_agent"
        const val LOGGING_ENABLED = "logging_enabled"
        const val BATCH_SIZE = "batch_size"
    }
}
