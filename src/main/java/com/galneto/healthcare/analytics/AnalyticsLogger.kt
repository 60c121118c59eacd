package com.galneto.healthcare.analytics

import android.app.Activity

/**
 * Interface that handles basic analytics logging such as logging events and setting user properties
 */
interface AnalyticsLogger {

    /**
     * Log an analytics event
     *
     * @param name The name of the event
     * @param values The values of the event
     */
    fun logEvent(name: String, values: Map<String, Any>)

    /**
     * Set the user property
     *
     * @param name The property name
     * @param value The property value
     */
    fun setUserProperty(name: String, value: String)

    /**
     * Set screen name of activity.
     *
     * @param activity The activity
     * @param screenName Screen name
     * @param className Additional name of activity
     */
    fun setCurrentScreen(activity: Activity, screenName: String?, className: String?)
}
