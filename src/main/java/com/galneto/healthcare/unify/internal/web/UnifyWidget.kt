/*
 * Builds a WebView for a component that is both a lifecycle owner and a view-model store owner,
 * then starts loading the widget into it.
 */
package com.galneto.healthcare.unify.internal.web

import android.webkit.WebView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import com.galneto.healthcare.unify.UnifyWidgetConfig
import com.galneto.healthcare.unify.internal.delegates.UnifyWidgetDelegate
import kotlinx.coroutines.CoroutineScope

internal fun <Component> UnifyWidget(
    component: Component,
    unifyWidgetConfig: UnifyWidgetConfig,
    delegate: UnifyWidgetDelegate,
    coroutineScope: CoroutineScope,
    onLoaded: () -> Unit = {}
): WebView where Component : LifecycleOwner, Component : ViewModelStoreOwner =
    UnifyWidgetWebView(component, unifyWidgetConfig).apply {
        // loadUnifyWidget runs inside apply, so it is called before the view reaches the caller,
        // and onLoaded defaults to doing nothing.
        loadUnifyWidget(
            unifyWidgetConfig = unifyWidgetConfig,
            delegate = delegate,
            coroutineScope = coroutineScope,
            onLoaded = onLoaded,
        )
    }
