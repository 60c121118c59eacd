/*
 * Keeps a weak reference to the most recently started or resumed activity, once initialize has
 * registered it with the application; all other lifecycle callbacks go to
 * EmptyActivityLifecycleCallbacks.
 */
package com.galneto.healthcare.milo.auth

import android.app.Activity
import android.app.Application
import com.galneto.healthcare.milo.common.EmptyActivityLifecycleCallbacks
import java.lang.ref.WeakReference

object MiloAuthActivityMonitor : Application.ActivityLifecycleCallbacks by EmptyActivityLifecycleCallbacks {
    /**
     * Weak, so this process-wide object doesn't hold on to a finished activity; currentActivity
     * reads null before any activity starts or once it is collected.
     */
    private var activityRef: WeakReference<Activity?> = WeakReference(null)

    private fun setCurrentActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    val currentActivity: Activity?
        get() = activityRef.get()

    @Synchronized
    fun initialize(app: MiloAuthBaseApplication) {
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        setCurrentActivity(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        setCurrentActivity(activity)
    }
}
