/*
 * A WorkManager job that fetches and stores the shared secret key only when the user has
 * credentials but no key is stored. In every other case it succeeds at once. suspendCoroutine
 * bridges the callback-based retrieveAndStoreSecretKey into the suspending doWork, so whichever
 * callback fires decides the result. An encryption error gives failure, while finishing the fetch
 * or succeeding gives success, and success also logs an analytics event.
 */
package com.galneto.healthcare.toegangscode.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.toegangscode.ToegangscodeApplication
import com.galneto.healthcare.toegangscode.api.retrieveAndStoreSecretKey
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class RetrieveKeyWorker(private val appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val authUtil = AuthUtil()

        // Each branch must resume exactly once. A second resume throws IllegalStateException, and
        // no resume leaves the work suspended.
        return suspendCoroutine { continuation ->
            val secretKey =
                AuthUtil.getUserData(appContext, AuthUtil.SHARED_SECRET_KEY)
            if (authUtil.hasCredentials && secretKey == null) {
                retrieveAndStoreSecretKey(
                    ToegangscodeApplication.instance.totpClient,
                    applicationContext,
                    onEncryptionError = {
                        continuation.resume(Result.failure())
                    },
                    onFetchDone = {
                        continuation.resume(Result.success())
                    },
                    onSuccess = {
                        ToegangscodeApplication.instance
                            .analyticsHelper.logEvent(SECRET_RETRIEVED_BY_SERVICE)
                        continuation.resume(Result.success())
                    },
                )
            } else {
                continuation.resume(Result.success())
            }
        }
    }

    companion object {
        private const val SECRET_RETRIEVED_BY_SERVICE = "totp_secret_retrieved_by_service"
    }
}
