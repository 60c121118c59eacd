/*
 * Holds process-wide setup state: init checks that the app declares no competing messaging
 * service, and only after a passing init can callbacks be added to the shared list. A failed check
 * clears the flag and throws.
 */
package com.galneto.healthcare.firebaseutil.fcm

import android.content.Context

import com.galneto.healthcare.firebaseutil.fcm.internal.FirebaseMessagingServiceDetector

import kotlin.jvm.JvmStatic

object FirebaseUtil {
    internal var isInitialized = false
    internal val callbacks = mutableListOf<FirebaseUtilMessagingCallbacks>()

    @JvmStatic
    fun init(context: Context) {
        if (FirebaseMessagingServiceDetector.isUniqueFirebaseMessagingService(context)) {
            isInitialized = true
        } else {
            isInitialized = false
            // Clearing the flag before throwing makes later addFirebaseUtilMessagingCallbacks
            // calls fail, even after an earlier successful init.
            throw IllegalStateException(
                "You cannot declare your own FirebaseMessagingService implementation; " +
                        "instead use 'addFirebaseUtilMessagingCallbacks' from the firebaseutil library and remove " +
                        "your service from your manifest"
            )
        }
    }

    @JvmStatic
    fun addFirebaseUtilMessagingCallbacks(vararg firebaseUtilMessagingCallbacks: FirebaseUtilMessagingCallbacks) {
        if (isInitialized) {
            callbacks.addAll(firebaseUtilMessagingCallbacks)
        } else {
            throw IllegalStateException("Initialise FirebaseUtil before first use by calling FirebaseUtil.init")
        }
    }
}
