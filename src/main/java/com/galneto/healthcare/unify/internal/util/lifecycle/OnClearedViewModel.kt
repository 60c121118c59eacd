/*
 * A ViewModel whose only job is to run a supplied lambda when it is cleared. Its companion Factory
 * reads that lambda from CreationExtras under doOnClearedCreationExtrasKey, so callers must supply
 * the extra when requesting the ViewModel.
 */
package com.galneto.healthcare.unify.internal.util.lifecycle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import timber.log.Timber

class OnClearedViewModel(
    private val doOnCleared: () -> Unit,
) : ViewModel() {
    override fun onCleared() {
        Timber.d("onCleared")
        doOnCleared()
    }

    companion object Factory : ViewModelProvider.Factory {

        /**
         * Single key object; lookups match this exact instance.
         */
        internal val doOnClearedCreationExtrasKey = object : CreationExtras.Key<() -> Unit> {}

        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            // Throws IllegalArgumentException for a class not assignable from OnClearedViewModel.
            require(modelClass.isAssignableFrom(OnClearedViewModel::class.java)) { "ViewModel must be of type ${OnClearedViewModel::class.java}" }

            // Throws IllegalStateException when the extra was not supplied.
            val doOnCleared = checkNotNull(extras[doOnClearedCreationExtrasKey])

            @Suppress("UNCHECKED_CAST")
            return OnClearedViewModel(
                doOnCleared = doOnCleared,
            ) as T
        }
    }
}
