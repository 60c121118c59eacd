package com.galneto.healthcare.firebaseutil.fcm

/**
 * Repository which gets an FCM token
 */
interface FcmTokenRepository {
    /**
     * Suspends until a token is obtained, and throws if it cannot be.
     */
    suspend fun fetchTokenFromFirebase(): String
}
