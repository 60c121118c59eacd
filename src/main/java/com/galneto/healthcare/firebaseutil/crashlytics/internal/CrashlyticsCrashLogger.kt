package com.galneto.healthcare.firebaseutil.crashlytics.internal

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Logs a message or throwable to Crashlytics by delegating to a [FirebaseCrashlytics] instance.
 */
internal class CrashlyticsCrashLogger(
    private val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
) : CrashLogger {

    override fun log(message: String) {
        if (message.isNotEmpty()) {
            crashlytics.log(message)
        }
    }

    /**
     * Recorded as a non-fatal, so the stack trace stays out of the text log.
     */
    override fun log(throwable: Throwable) {
        crashlytics.recordException(throwable)
    }
}
