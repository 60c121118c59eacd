package com.galneto.healthcare.unify

import android.view.View
import android.webkit.WebView

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galneto.healthcare.unify.internal.delegates.UnifyWidgetDelegate
import com.galneto.healthcare.unify.internal.util.WebViewHelper

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

import timber.log.Timber

sealed class UnifyWidgetViewModel(private val initialUnifyWidgetConfig: UnifyWidgetConfig) : ViewModel() {
    // This field will call unifyWidgetViewFactory
    val widget: View by lazy { webView }

    // This is an extra layer of indirection to make sure calling this in the constructor is safe
    protected val webView: WebView by lazy { unifyWidgetViewFactory() }

    internal abstract val delegate: UnifyWidgetDelegate?

    // Provided by the subclasses to create the web view that shows the widget
    protected abstract val unifyWidgetViewFactory: () -> WebView

    // Holds the config that should be shown; the update job compares each new value with the last one it applied
    private val currentUnifyWidgetConfig: MutableStateFlow<UnifyWidgetConfig> = MutableStateFlow(initialUnifyWidgetConfig)

    // this will start updating the config once onLoaded is called
    // it uses a webViewHelper to run JavaScript commands on the webView
    // and caches the last config to allow partial updates via updateUnifyWidgetConfig
    private val unifyWidgetConfigUpdateJob: Job = viewModelScope.launch(start = CoroutineStart.LAZY) {
        val webViewHelper = WebViewHelper(webView)
        // StateFlow first replays its current value, so before any set this call gets the initial
        // config as both old and new.
        var lastConfig = initialUnifyWidgetConfig
        currentUnifyWidgetConfig.collect {
            webViewHelper.updateUnifyWidgetConfig(lastConfig, it)
            lastConfig = it
        }
    }

    // Make the config updatable!
    var unifyWidgetConfig: UnifyWidgetConfig
        set(newUnifyWidgetConfig) {
            Timber.tag("Unify").d("unifyViewModel.unifyWidgetConfig = %s", newUnifyWidgetConfig)
            // Equal values are dropped and only the latest is kept, so rapid sets can reach the
            // web view as one update.
            currentUnifyWidgetConfig.value = newUnifyWidgetConfig
        }
        get() = currentUnifyWidgetConfig.value

    protected fun onLoaded() {
        // Starting an already started job does nothing, so repeated calls are harmless; earlier
        // sets wait until then.
        unifyWidgetConfigUpdateJob.start()
    }
}
