/*
 * Delegates every lifecycle callback to SpecificActivityLifecycleCallbacks with
 * specificActivityClass and an OnActivityResumedOrPausedCallbacks.
 */
package com.galneto.healthcare.unify.internal.util.lifecycle

import android.app.Activity
import android.app.Application

/**
 * Covers the two casts from Activity to A in the lambdas that adapt onResume and onPause.
 */
@Suppress("UNCHECKED_CAST")
internal class OnSpecificActivityResumedOrPausedCallbacks<A : Activity>(
    specificActivityClass: Class<out A>,
    onResume: (activity: A) -> Unit,
    onPause: (activity: A) -> Unit,
) : Application.ActivityLifecycleCallbacks by SpecificActivityLifecycleCallbacks(
    specificActivityClass,
    OnActivityResumedOrPausedCallbacks(
        { activity -> onResume(activity as A) },
        { activity -> onPause(activity as A) },
    ),
)
