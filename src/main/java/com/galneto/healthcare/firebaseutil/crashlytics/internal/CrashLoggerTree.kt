package com.galneto.healthcare.firebaseutil.crashlytics.internal

import android.util.Log

import timber.log.Timber

/**
 * Similar to Timber's [Timber.DebugTree], but does not duplicate formatted stack traces and works for a specific
 * implementation of logging.
 *
 * When the throwable is separate, that makes the log message much clearer, especially in Crashlytics logs. In
 * Crashlytics, there would be a stack trace duplicating the throwable both in the message and throwable fields.
 * That makes it hard to scan for the message on top of the many lines of stack trace that are duplicated. When
 * the throwable is separate, Crashlytics can present that separately in the UI instead of having a combined throwable
 * and stack trace. When the throwable and message are sent as separate fields, Crashlytics can group identical
 * exceptions together whereas otherwise the stack trace with a variable message does not get grouped.
 *
 * @param minPriority The minimum level to log at. Corresponds to [android.util.Log] priority levels.
 */
internal class CrashLoggerTree(
    private val minPriority: Int = Log.ERROR,
    private val crashLogger: CrashLogger = CrashlyticsCrashLogger()
) : Timber.Tree() {

    /**
     * The bound is inclusive. With the default Log.ERROR, ERROR and ASSERT pass but WARN does not.
     */
    public override fun isLoggable(tag: String?, priority: Int) = priority >= minPriority

    public override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
        if (throwable == null) {
            logIfNotEmpty(with(tag, message))
        } else {
            // The message ends with the formatted throwable. Log the message without it and
            // send the throwable itself separately.
            logWithoutFormattedThrowable(message, priority, tag, throwable)
            // The stripped message is logged before the throwable is recorded.
            crashLogger.log(throwable)
        }
    }

    private fun logWithoutFormattedThrowable(message: String, priority: Int, tag: String?, throwable: Throwable) {
        // A throwaway tree lets Timber format the throwable on its own, so that exact text
        // can be stripped from the end of the message before it is logged.
        object : Timber.Tree() {
            /**
             * Timber calls this with the message argument null, so throwableMessage is only the
             * stack trace text, the same text Timber appended to the caller's message.
             */
            override fun log(ignoredPriority: Int, ignoredTag: String?, throwableMessage: String, ignoredThrowable: Throwable?) {
                // Removing it and the joining newline leaves the caller's text, so
                // "failed\n<trace>" becomes "failed". With no caller text and no tag, nothing is
                // logged.
                logIfNotEmpty(with(tag, message.removeSuffix(throwableMessage).removeSuffix("\n")))
            }
        }.log(priority, throwable, null)
    }

    /**
     * Empty text is dropped here, so a throwable logged without a message or tag produces only the
     * recorded exception.
     */
    private fun logIfNotEmpty(message: String) {
        if (message.isNotEmpty()) {
            crashLogger.log(message)
        }
    }

    /**
     * Tag "Net" with "timeout" gives "[Net] timeout", and with an empty message gives "[Net]". A
     * null tag leaves the message as is.
     */
    private fun CrashLoggerTree.with(tag: String?, message: String): String {
        return if (tag == null) {
            message
        } else {
            "[$tag]" + if (message.isNotEmpty()) " $message" else ""
        }
    }
}
