/*
 * Hosts a Unify widget. newInstance puts the Parcelable config into the fragment arguments, and
 * the fragment reads it back lazily. The config's factory then supplies the fragment-scoped view
 * model, and onCreateView returns that view model's widget view. Any fragment not created through
 * newInstance fails on first access to the config.
 */
package com.galneto.healthcare.unify

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels

class UnifyWidgetFragment: Fragment() {
    companion object {
        private const val unifyWidgetConfigKey = "unifyWidgetConfigKey"

        fun newInstance(unifyWidgetConfig: UnifyWidgetConfig): UnifyWidgetFragment =
            UnifyWidgetFragment().apply {
                arguments = bundleOf(
                    unifyWidgetConfigKey to unifyWidgetConfig,
                )
            }
    }

    private val unifyWidgetConfig by lazy {
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireNotNull(requireArguments().getParcelable(unifyWidgetConfigKey, UnifyWidgetConfig::class.java))
        } else requireNotNull(requireArguments().getParcelable<UnifyWidgetConfig>(unifyWidgetConfigKey))
    }

    val unifyWidgetViewModel: UnifyWidgetViewModel by viewModels { unifyWidgetConfig.viewModelFactory }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = unifyWidgetViewModel.widget

}
