/*
 * Lazily inflates an activity's view binding with its layoutInflater on first access, without
 * thread synchronisation.
 */
package com.galneto.healthcare.util

import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import kotlin.LazyThreadSafetyMode

fun <T : ViewBinding> AppCompatActivity.viewBinding(
    bindingInflater: (LayoutInflater) -> T
) = lazy(LazyThreadSafetyMode.NONE) {
    bindingInflater.invoke(layoutInflater)
}
