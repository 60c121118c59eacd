/*
 * Routes resumed and paused events for every activity to the onResume and onPause lambdas, logging
 * the activity class first; all other lifecycle events keep the empty defaults.
 */
package com.galneto.healthcare.unify.internal.util.lifecycle

import android.app.Activity
import timber.log.Timber

internal class OnActivityResumedOrPausedCallbacks(
    private val onResume: (activity: Activity) -> Unit,
    private val onPause: (activity: Activity) -> Unit,
) : DefaultActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        Timber.d("onActivityResumed: ${activity.javaClass}")
        onResume.invoke(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        Timber.d("onActivityPaused: ${activity.javaClass}")
        onPause.invoke(activity)
    }
}
