/*
 * Delegates every lifecycle callback to SpecificActivityLifecycleCallbacks, passing the class and
 * an OnActivityCreatedCallback that wraps the typed lambda.
 */
package com.galneto.healthcare.unify.internal.util.lifecycle

import android.app.Activity
import android.app.Application

internal class OnSpecificActivityCreatedCallback<A : Activity>(
    specificActivityClass: Class<out A>,
    onActivityCreated: (activity: A) -> Unit,
) : Application.ActivityLifecycleCallbacks by SpecificActivityLifecycleCallbacks(
    specificActivityClass,
    OnActivityCreatedCallback(onActivityCreated),
)
