/*
 * Forwards each activity-created event to a lambda typed for A, after logging the activity class;
 * other events keep the empty defaults.
 */
package com.galneto.healthcare.unify.internal.util.lifecycle

import android.app.Activity
import android.os.Bundle
import timber.log.Timber

internal class OnActivityCreatedCallback<A : Activity>(
    private val onActivityCreated: (activity: A) -> Unit,
) : DefaultActivityLifecycleCallbacks {
    @Suppress("UNCHECKED_CAST")
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Timber.d("onActivityCreated: ${activity.javaClass}")
        // The cast to A is unchecked because of erasure, so no type check happens here.
        onActivityCreated.invoke(activity as A)
    }
}
