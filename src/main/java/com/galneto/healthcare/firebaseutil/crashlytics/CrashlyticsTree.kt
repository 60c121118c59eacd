package com.galneto.healthcare.firebaseutil.crashlytics

import android.util.Log

import com.galneto.healthcare.firebaseutil.crashlytics.internal.CrashLoggerTree

import timber.log.Timber

/**
 * A Timber tree that is guaranteed not to duplicate the Crashlytics stack trace.
 *
 * A typical Timber tree generates a separate log message for each throwable log, where the message includes a fully
 * formatted stack trace. That can result in stack traces being duplicated several times, as the same throwable may
 * be passed to different trees at different levels. Retaining the stack trace from the throwable is preferable for
 * this to work well with Crashlytics, where the throwable is used to generate a formatted stack trace.
 */
class CrashlyticsTree internal constructor(private val tree: CrashLoggerTree) : Timber.Tree() {

    /**
     * @param minPriority The minimum level to log at. Corresponds to [android.util.Log] priority levels.
     */
    @JvmOverloads
    constructor(minPriority: Int = Log.ERROR) : this(CrashLoggerTree(minPriority))

    /**
     * Timber checks this before formatting, so entries below the minimum priority never reach log.
     */
    override fun isLoggable(tag: String?, priority: Int) = tree.isLoggable(tag, priority)

    /**
     * Passes the call through unchanged; the wrapped tree separates the formatted throwable from
     * the message text.
     */
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) =
        tree.log(priority, tag, message, t)
}
