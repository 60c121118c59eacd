/*
 * Schedules registration and removal of this device's Firebase messaging token with the milo
 * server as WorkManager jobs. register and unregister each cancel the other's unique work before
 * enqueueing their own, so a pending request of the opposite kind is dropped and the last call
 * wins. The token, or the authorization header for removal, is passed to the worker as input Data.
 * RegisterWorker and UnregisterWorker read it back in doWork, call the API on the IO dispatcher,
 * log failures other than cancellation, and pass the outcome to toWorkerResult.
 */
package com.galneto.healthcare.milo.auth.helpers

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
import com.galneto.healthcare.firebaseutil.fcm.FcmTokenRepository
import com.galneto.healthcare.firebaseutil.fcm.FcmTokenRepositoryFactory
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.client.api.MiloAPI
import com.galneto.healthcare.milo.util.toWorkerResult
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MiloFcmWorker {

    /**
     * Register a new firebase token to a milo server.
     * This triggers a worker to guarantee outgoing connection with server.
     *
     * @param token If null it fetches the current token from firebase.
     */
    @JvmOverloads
    fun register(context: Context, token: String? = null) {
        WorkManager.getInstance(context).apply {
            // Dropping a queued unregister keeps it from removing the token this call is about to
            // send; unregister does the mirror step.
            cancelUniqueWork(UNREGISTER_WORK_NAME)
            // REPLACE cancels any earlier register work still pending or running, so after calls
            // with tokens A then B only B is sent.
            enqueueUniqueWork(
                REGISTER_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<RegisterWorker>()
                    .setInputData(Data.Builder().putString(TOKEN, token).build())
                    .setConstraints(defaultWorkerConstraints)
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        WorkRequest.MIN_BACKOFF_MILLIS,
                        TimeUnit.MILLISECONDS
                    )
                    .build()
            )
        }
    }

    /**
     * Unregister firebase token from a milo server.
     * This triggers a worker to guarantee outgoing connection with server.
     */
    fun unregister(context: Context) {
        WorkManager.getInstance(context).apply {
            cancelUniqueWork(REGISTER_WORK_NAME)
            // If a run asks for a retry, exponential backoff from WorkRequest.MIN_BACKOFF_MILLIS
            // (10 seconds) gives waits of about 10, 20, then 40 seconds, as for register.
            enqueueUniqueWork(
                UNREGISTER_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<UnregisterWorker>()
                    // The app token of now: a sign-out clears the credentials before the work runs.
                    .setInputData(Data.Builder().putString(AUTHORIZATION, AuthUtil().appToken?.authorizationHeaderString()).build())
                    .setConstraints(defaultWorkerConstraints)
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        WorkRequest.MIN_BACKOFF_MILLIS,
                        TimeUnit.MILLISECONDS
                    )
                    .build()
            )
        }
    }

    /**
     * Both kinds of request stay enqueued until the device has a connected network.
     */
    private val defaultWorkerConstraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    companion object {

        private const val REGISTER_WORK_NAME = "milo_auth_fcm_register_work"
        private const val UNREGISTER_WORK_NAME = "milo_auth_fcm_unregister_work"
        private const val TOKEN = "token"
        private const val AUTHORIZATION = "authorization"

        // On the JVM, the coroutine CancellationException is this same class, and WorkManager
        // raises it when work is stopped or replaced, so only other failures reach logThrowable.
        private fun Throwable.logExceptCancellation(message: String) {
            if (this !is CancellationException) {
                logThrowable(message)
            }
        }
    }

    /**
     * Worker that performs the HTTP request to the milo server.
     */
    class RegisterWorker(context: Context, workerParams: WorkerParameters) :
        CoroutineWorker(context, workerParams) {

        /**
         * Read when WorkManager constructs the worker, not when register is called.
         */
        private val app = MiloAuthBaseApplication.instance
        private val fcm: MiloAPI = app.miloAPIClient.miloAPI
        private val fcmTokenRepository: FcmTokenRepository = FcmTokenRepositoryFactory(app.applicationContext).create(false)

        override suspend fun doWork(): Result {
            val token = inputData.getString(TOKEN)
            val result = runCatching {
                // A null token means register got none, so the current one is fetched; being
                // inside runCatching, a fetch failure is handled like a failed request.
                val fcmRegistrationToken = token ?: fcmTokenRepository.fetchTokenFromFirebase()
                withContext(Dispatchers.IO) {
                    fcm.registerFcm(fcmRegistrationToken)
                }
            }.onFailure {
                it.logExceptCancellation("Cannot register FCM token with milo server")
            }
            return result.toWorkerResult()
        }
    }

    /**
     * Worker that performs the HTTP request to the milo server.
     */
    class UnregisterWorker(context: Context, workerParams: WorkerParameters) :
        CoroutineWorker(context, workerParams) {

        override suspend fun doWork(): Result {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    // The header was captured at enqueue time and is null if no app token existed
                    // then; the API client is looked up only now.
                    MiloAuthBaseApplication.instance.miloAPIClient.miloAPI.unregisterFcm(inputData.getString(AUTHORIZATION))
                }
            }.onFailure {
                it.logExceptCancellation("Cannot unregister FCM token with milo server")
            }
            return result.toWorkerResult()
        }
    }
}
