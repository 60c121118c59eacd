/*
 * A plain view model that builds the same UnifyWidget web view through its factory lambda but does
 * not track component changes.
 */
package com.galneto.healthcare.unify

import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.lifecycle.viewModelScope
import com.galneto.healthcare.unify.internal.delegates.DefaultDelegate
import com.galneto.healthcare.unify.internal.delegates.UnifyWidgetDelegate
import com.galneto.healthcare.unify.internal.web.UnifyWidget

internal class DefaultUnifyWidgetViewModel(
    componentActivity: ComponentActivity,
    unifyWidgetConfig: UnifyWidgetConfig
) : UnifyWidgetViewModel(unifyWidgetConfig) {
    override val unifyWidgetViewFactory: () -> WebView = {
        UnifyWidget(componentActivity, unifyWidgetConfig, delegate, viewModelScope, ::onLoaded)
    }

    /**
     * Uses the shared DefaultDelegate value rather than a per-instance listener, so this view
     * model keeps no component state.
     */
    override val delegate: UnifyWidgetDelegate = DefaultDelegate
}
