/*
 * Queues and runs a one-time background job that tells the server a device was revoked locally.
 * start packs the base URL, client credentials, code and reason into the job's input data and
 * enqueues it under one unique name, requiring a connected network and retrying with exponential
 * backoff. doWork later reads those values back, builds a Retrofit client with a user-agent
 * interceptor, calls announceLocalRevoke on the IO dispatcher and turns the outcome into a worker
 * result. The companion's key constants are the only link between what start writes and what
 * doWork reads, so both sides must use the same keys.
 */
package com.galneto.healthcare.milo.auth.revoke

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters
import com.galneto.healthcare.milo.auth.revoke.api.MiloAuthRevokeAPI
import com.galneto.healthcare.milo.util.UserAgentInterceptor
import com.galneto.healthcare.milo.util.getUserAgent
import com.galneto.healthcare.milo.util.toWorkerResult
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import timber.log.Timber

/* 
 * Worker that runs in the background and makes sure important API calls to Milo DRC are done.
 */
class AnnounceLocalRevokeToMiloServerWorker(context: Context, workerParams: WorkerParameters):
    CoroutineWorker(context, workerParams) {

    companion object {
        private const val CLIENT_ID = "client_id"
        private const val CLIENT_SECRET = "client_secret"
        private const val BASE_URL = "base_url"
        private const val CODE = "code"
        private const val REASON = "reason"

        /**
         * With APPEND_OR_REPLACE, a new request under this name is chained after any pending one,
         * or starts a fresh chain if the earlier one failed or was cancelled.
         */
        private const val WORK_NAME = "revoke_worker"

        private val defaultWorkerConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /** Start a one-time background job to announce the device was revoked.  This triggers a revoke again
         * on it by the Milo system - when the device and Milo are reconnected.
         * THIS METHOD SHOULD ALWAYS BE CALLED WHEN REVOKING A DEVICE LOCALLY! */
        @JvmStatic
        fun start(
            context: Context,
            baseUrl: String,
            clientId: String,
            clientSecret: String,
            code: String,
            reason: String,
        ) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequestBuilder<AnnounceLocalRevokeToMiloServerWorker>()
                    .setInputData(Data.Builder()
                        .putString(BASE_URL, baseUrl)
                        .putString(CLIENT_ID, clientId)
                        .putString(CLIENT_SECRET, clientSecret)
                        .putString(CODE, code)
                        .putString(REASON, reason)
                        .build()
                    )
                    .setConstraints(defaultWorkerConstraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, WorkRequest.MIN_BACKOFF_MILLIS, TimeUnit.MILLISECONDS)
                    .build()
            )
        }
    }

    override suspend fun doWork(): Result {
        val clientId = inputData.getString(CLIENT_ID)
        val clientSecret = inputData.getString(CLIENT_SECRET)
        // Only the base URL is required, because Retrofit cannot be built without it; without it
        // the job fails permanently and is not retried. The other values may be null and are
        // passed on unchanged.
        val baseUrl = inputData.getString(BASE_URL) ?: return Result.failure()

        val code = inputData.getString(CODE)
        val reason = inputData.getString(REASON)
        val client = OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor(applicationContext.getUserAgent()))
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .build()

        val api = retrofit.create(MiloAuthRevokeAPI::class.java)

        // runCatching turns any exception from the call into a failed Result, so it is logged
        // below and converted rather than thrown out of doWork.
        val result = runCatching {
            withContext(Dispatchers.IO) {
                api.announceLocalRevoke(clientId, clientSecret, code, reason)
            }
        }

        result.onFailure { e -> Timber.e(e, "Failure announcing device revoke") }

        return result.toWorkerResult()
    }
}
