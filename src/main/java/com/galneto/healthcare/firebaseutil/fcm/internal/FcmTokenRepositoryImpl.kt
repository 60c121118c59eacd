/*
 * Turns the Firebase token Task into a suspending call that returns the FCM token. It checks
 * Google Play Services first, then adds success, failure and cancel listeners to the Task, each of
 * which ends the waiting coroutine and logs through the optional tree.
 */
package com.galneto.healthcare.firebaseutil.fcm.internal

import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.messaging.messaging
import com.galneto.healthcare.firebaseutil.fcm.FcmTokenRepository
import com.galneto.healthcare.firebaseutil.gms.internal.GooglePlayRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resumeWithException

import timber.log.Timber

/**
 * Repository which gets an FCM token
 */
internal class FcmTokenRepositoryImpl(
    private val coroutineContext: CoroutineContext = Dispatchers.IO,
    private val fcmTokenTask: Task<String> = Firebase.messaging.token,
    private val tree: Timber.Tree?,
    private val googlePlayRepository: GooglePlayRepository,
) : FcmTokenRepository {
    /**
     * Obtain a cached or new FCM token
     */
    override suspend fun fetchTokenFromFirebase(): String {
        // The body runs on the injected context, IO by default, so the Play Services check leaves
        // the caller's thread.
        return withContext(coroutineContext) {
            suspendCancellableCoroutine { continuation ->
                if (googlePlayRepository.isGooglePlayServicesAvailable()) {
                    with(fcmTokenTask) {
                        addOnSuccessListener { token ->
                            tree?.d("Obtained FCM token = $token")
                            continuation.resumeWith(Result.success(token))
                        }
                        addOnFailureListener { exception ->
                            tree?.e(exception, "Exception while obtaining FCM token")
                            continuation.resumeWith(Result.failure(exception))
                        }
                        addOnCanceledListener {
                            tree?.d("Obtaining FCM token cancelled")
                            // Cancelling the continuation makes fetchTokenFromFirebase throw a
                            // CancellationException instead of returning a token.
                            continuation.cancel()
                        }
                    }
                } else {
                    // Without Play Services no listener is added, and the coroutine fails at once
                    // with this logged exception.
                    IllegalStateException("Google Play Services are unavailable").also {
                        tree?.e(it)
                    }.run(continuation::resumeWithException)
                }
            }
        }
    }
}
