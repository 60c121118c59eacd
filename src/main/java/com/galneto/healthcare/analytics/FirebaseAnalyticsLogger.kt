/*
 * Forwards analytics calls to a FirebaseAnalytics instance: events go out with their values
 * converted to a string Bundle, user properties pass straight through, and screen changes are
 * logged as a screen-view event.
 */
package com.galneto.healthcare.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle

import androidx.core.os.bundleOf

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Implementation of the AnalyticsLogger using the Firebase SDK
 */
class FirebaseAnalyticsLogger(private val firebase: FirebaseAnalytics) : AnalyticsLogger {

    constructor(context: Context) : this(FirebaseAnalytics.getInstance(context))

    override fun logEvent(name: String, values: Map<String, Any>) {
        firebase.logEvent(name, values.toBundle())
    }

    override fun setUserProperty(name: String, value: String) {
        firebase.setUserProperty(name, value)
    }

    override fun setCurrentScreen(activity: Activity, screenName: String?, className: String?) {
        // The activity argument is not used here; the screen name and class, either of which may
        // be null, become params of the standard screen-view event.
        firebase.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundleOf(
            FirebaseAnalytics.Param.SCREEN_NAME to screenName,
            FirebaseAnalytics.Param.SCREEN_CLASS to className
        ))
    }

    private fun Map<String, Any>.toBundle(): Bundle {
        val bundle = Bundle()

        forEach {
            // Every value is stored through toString, so numbers and booleans arrive as text, for
            // example 3 becomes "3".
            bundle.putString(it.key, it.value.toString())
        }

        return bundle
    }
}
