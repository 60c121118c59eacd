package com.galneto.healthcare.analytics

import android.app.Activity
import android.content.Context

/**
 * The entry point for logging analytics events.
 *
 * Analytics#init() must be called before usage
 */
object Analytics {

    private var isInitialized = false

    private var logger: AnalyticsLogger? = null

    fun isInitialized(): Boolean {
        return isInitialized
    }

    /**
     * Log an analytics event
     *
     * @param name The name of the event
     * @param values The values of the event. Name and corresponding value are in the Pair
     */
    fun logEvent(
        name: String,
        vararg values: Pair<String, Any>
    ) {
        // With duplicate names toMap keeps the last pair, so ("a" to 1, "a" to 2) logs a = 2.
        logEvent(name, values.toMap())
    }

    /**
     * Log an analytics event
     *
     * @param name The name of the event
     * @param values The values of the event
     */
    fun logEvent(
        name: String,
        values: Map<String, Any> = emptyMap()
    ) {
        checkInitialized()

        logger?.logEvent(name, values)
    }

    /**
     * Set the user property
     *
     * @param name The property name
     * @param value The property value
     */
    fun setUserProperty(name: String, value: String) {
        checkInitialized()

        logger?.setUserProperty(name, value)
    }

    /**
     * Set screen name of activity.
     *
     * @param activity The activity
     * @param screenName Screen name
     * @param className Additional name of activity
     */
    fun setCurrentScreen(activity: Activity, screenName: String?, className: String? = null) {
        checkInitialized()

        logger?.setCurrentScreen(activity, screenName, className)
    }

    /**
     * Init the logger with context.
     *
     * @param context The context
     */
    fun init(context: Context) {
        // A second call throws instead of replacing the logger.
        if (isInitialized) {
            throw IllegalArgumentException("Analytics already initialized")
        }

        // The logger is assigned before the flag, so once checkInitialized passes the logger is
        // set. If the constructor throws, the flag stays false and init can be called again.
        logger = FirebaseAnalyticsLogger(context)

        isInitialized = true
    }

    private fun checkInitialized() {
        if (!isInitialized) {
            throw IllegalArgumentException("Analytics must be initialized with Analytics#init before usage")
        }
    }
}
