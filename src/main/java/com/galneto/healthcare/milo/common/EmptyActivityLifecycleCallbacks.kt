/*
 * Each of the seven callbacks returns Unit and keeps no state, so this single object can serve
 * every class that delegates to it; AuthFragmentInstaller overrides only onActivityCreated.
 */
package com.galneto.healthcare.milo.common

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Callbacks that do nothing, so implementers delegating to it override only what they need.
 */
object EmptyActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    /**
     * outState is left unchanged, so nothing is added to the saved state.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
