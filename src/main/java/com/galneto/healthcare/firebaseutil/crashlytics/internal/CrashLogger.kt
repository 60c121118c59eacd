package com.galneto.healthcare.firebaseutil.crashlytics.internal

/**
 * Logs a message or throwable.
 *
 * This is used by [CrashLoggerTree] to delegate the actual logging to a specific implementation like
 * [CrashlyticsCrashLogger] for Crashlytics.
 */
internal interface CrashLogger {
    /**
     * Logs a message.
     */
    fun log(message: String)

    /**
     * Logs a throwable, preferably without duplicating its stack trace anywhere other than the throwable.
     */
    fun log(throwable: Throwable)
}
