/*
 * Resolves the hosting ComponentActivity from the owner that the view-model creation extras carry.
 */
package com.galneto.healthcare.unify.internal.util.lifecycle

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.VIEW_MODEL_STORE_OWNER_KEY
import androidx.lifecycle.viewmodel.CreationExtras

internal fun CreationExtras.requireComponentActivity(): ComponentActivity {
    val viewModelStoreOwner = get(VIEW_MODEL_STORE_OWNER_KEY)
    // A Fragment owner maps to its host activity: requireActivity throws when the fragment is
    // detached, and the cast throws if the host is not a ComponentActivity.
    return when (viewModelStoreOwner) {
        is ComponentActivity -> viewModelStoreOwner
        is Fragment -> viewModelStoreOwner.requireActivity() as ComponentActivity
        null -> throw IllegalArgumentException(
            "Expected CreationExtras to contain key VIEW_MODEL_STORE_OWNER_KEY, but was null"
        )
        else -> throw IllegalArgumentException(
            "Expected ${ComponentActivity::class.java.name} as ViewModelStoreOwner, but was ${viewModelStoreOwner::class.java.name}"
        )
    }
}
