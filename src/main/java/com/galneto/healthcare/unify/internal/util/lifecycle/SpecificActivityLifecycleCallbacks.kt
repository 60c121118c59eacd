/*
 * Wraps another ActivityLifecycleCallbacks so that it only hears about one activity class. Each
 * override passes its activity through a shared class check and forwards the same arguments to the
 * delegate unchanged, so the delegate can be registered on the Application without doing its own
 * filtering.
 */
package com.galneto.healthcare.unify.internal.util.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Forwards lifecycle callbacks to [delegate] only for activities whose class is exactly [specificActivityClass].
 */
internal class SpecificActivityLifecycleCallbacks(
    private val specificActivityClass: Class<out Activity>,
    private val delegate: Application.ActivityLifecycleCallbacks
) : Application.ActivityLifecycleCallbacks {

    /**
     * Runs block only on an exact runtime class match, so subclasses of specificActivityClass are
     * ignored as well.
     */
    private fun ifSameClass(
        activity: Activity,
        block: () -> Unit
    ) {
        if (activity::class.java == specificActivityClass) {
            block()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        ifSameClass(activity) { delegate.onActivityCreated(activity, savedInstanceState) }
    }

    override fun onActivityStarted(activity: Activity) {
        ifSameClass(activity) { delegate.onActivityStarted(activity) }
    }

    override fun onActivityResumed(activity: Activity) {
        ifSameClass(activity) { delegate.onActivityResumed(activity) }
    }

    override fun onActivityPaused(activity: Activity) {
        ifSameClass(activity) { delegate.onActivityPaused(activity) }
    }

    override fun onActivityStopped(activity: Activity) {
        ifSameClass(activity) { delegate.onActivityStopped(activity) }
    }

    /**
     * outState is passed through as is, so anything the delegate writes ends up in the activity's
     * saved state.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        ifSameClass(activity) { delegate.onActivitySaveInstanceState(activity, outState) }
    }

    override fun onActivityDestroyed(activity: Activity) {
        ifSameClass(activity) { delegate.onActivityDestroyed(activity) }
    }
}
