/*
 * Tracks which Vue component the widget shows and offers back navigation. The factory lambda
 * builds a UnifyWidget web view with this view model's delegate and scope. The delegate pushes
 * component-change events into a shared flow. A collector started in init copies each event into
 * activeVueComponent. navigateBack hands the base class's webView to WebViewHelper.
 */
package com.galneto.healthcare.unify

import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.lifecycle.viewModelScope
import com.galneto.healthcare.unify.internal.delegates.ComponentChangedEventListener
import com.galneto.healthcare.unify.internal.util.WebViewHelper
import com.galneto.healthcare.unify.internal.web.UnifyWidget
import com.galneto.healthcare.unify.internal.web.VueComponent
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * This ViewModel keeps track of the active Vue Component in the Unify Widget.
 *
 * It also has ability to navigate back.
 */
class AnwUnifyWidgetViewModel(
    componentActivity: ComponentActivity,
    unifyWidgetConfig: UnifyWidgetConfig
) : UnifyWidgetViewModel(unifyWidgetConfig) {
    override val unifyWidgetViewFactory: () -> WebView = {
        UnifyWidget(componentActivity, unifyWidgetConfig, delegate, viewModelScope, ::onLoaded)
    }

    /**
     * tryEmit never suspends the caller, and with one extra buffer slot and DROP_OLDEST it never
     * fails; a pending unread event is simply replaced.
     */
    override val delegate: ComponentChangedEventListener = ComponentChangedEventListener {
        mutableComponentChangedEvents.tryEmit(it)
    }

    /**
     * With replay 0, events emitted before the init collector subscribes are not delivered.
     */
    private val mutableComponentChangedEvents = MutableSharedFlow<VueComponent>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    private val componentChangedEvents: SharedFlow<VueComponent> = mutableComponentChangedEvents.asSharedFlow()

    /**
     * Stays null until the first component-changed event arrives.
     */
    var activeVueComponent: VueComponent? = null

    init {
        viewModelScope.launch {
            componentChangedEvents.collect { activeVueComponent = it }
        }
    }

    fun navigateBack() {
        WebViewHelper(webView).handleNativeNavigateBack()
    }
}
