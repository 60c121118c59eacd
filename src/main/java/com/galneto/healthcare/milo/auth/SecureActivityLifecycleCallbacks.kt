package com.galneto.healthcare.milo.auth

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.WindowManager
import com.galneto.healthcare.milo.common.EmptyActivityLifecycleCallbacks

/**
 * This class implements some security features for activities:
 * - It automatically turns on FLAG_SECURE for all activities, so their content
 * is kept out of screenshots and screen recordings.
 */
object SecureActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks by EmptyActivityLifecycleCallbacks {

    /**
     * Automatically add the [WindowManager.LayoutParams.FLAG_SECURE] flag
     * to each activity.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Set at creation, before content is shown, so protection covers the first frame.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /**
     * Affects only activities created after registration, so call from Application.onCreate.
     */
    fun initialize(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }
}
