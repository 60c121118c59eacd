/*
 * View model for widgets that report submissions: its SubmitEventListener delegate emits Unit into
 * a shared flow that collectors read through submitEvents. The view factory builds a UnifyWidget
 * wired to that same delegate, the view model's coroutine scope and onLoaded.
 */
package com.galneto.healthcare.unify

import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.lifecycle.viewModelScope
import com.galneto.healthcare.unify.internal.delegates.SubmitEventListener
import com.galneto.healthcare.unify.internal.web.UnifyWidget
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class OnSubmitUnifyWidgetViewModel(
    componentActivity: ComponentActivity,
    unifyWidgetConfig: UnifyWidgetConfig
) : UnifyWidgetViewModel(unifyWidgetConfig) {
    /**
     * With one extra buffer slot and DROP_OLDEST, tryEmit always succeeds without suspending, so a
     * slow collector sees at most one pending submit.
     */
    private val mutableSubmitEvents = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override val delegate =
        SubmitEventListener { mutableSubmitEvents.tryEmit(Unit) }

    val submitEvents: SharedFlow<Unit> = mutableSubmitEvents.asSharedFlow()

    override val unifyWidgetViewFactory: () -> WebView =
        {
            UnifyWidget(
                componentActivity,
                unifyWidgetConfig,
                delegate,
                viewModelScope,
                this::onLoaded
            )
        }
}
