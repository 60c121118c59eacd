/*
 * Builds one WebView per lifecycle component and widget config, reuses it, and loads the widget
 * page into it. UnifyWidgetWebView asks the pool for a WebView keyed by a UUID derived from the
 * component and config. It calls createWebView only when that key has no entry. loadUnifyWidget
 * then installs the clients, the JavaScript bridge and the interpolated HTML. A reused WebView
 * keeps its url, so a second load skips all of that setup.
 */
package com.galneto.healthcare.unify.internal.web

import android.graphics.Bitmap
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import com.galneto.healthcare.unify.UnifyWidgetConfig
import com.galneto.healthcare.unify.UnifyWidgetLibrary
import com.galneto.healthcare.unify.internal.delegates.UnifyWidgetDelegate
import com.galneto.healthcare.unify.internal.util.TemplateInterpolator
import com.galneto.healthcare.unify.internal.util.UnifyWebViewException
import com.galneto.healthcare.unify.internal.util.uuidOf
import com.galneto.healthcare.unify.internal.web.lifecycle.TerminationHandlingWebViewClient
import com.galneto.healthcare.unify.internal.web.lifecycle.observeLifecycleOf
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

internal fun <Component> UnifyWidgetWebView(
    component: Component,
    unifyWidgetConfig: UnifyWidgetConfig,
): WebView where Component : LifecycleOwner, Component : ViewModelStoreOwner {
    // The key lambda runs on every call, while the factory lambda runs only when the pool has no
    // WebView under that key.
    return UnifyWidgetWebViewPool.getOrPut({
        uuidOf(
            component, unifyWidgetConfig,
        )
    }, {
        createWebView(component)
    })
}

private fun <Component> createWebView(component: Component): WebView
        where Component : LifecycleOwner, Component : ViewModelStoreOwner =
    when (component) {
        is ComponentActivity -> {
            WebView(component)
                .apply { observeLifecycleOf(component) }
        }

        is Fragment -> {
            // A Fragment cannot serve as a WebView context, so the host activity is used while
            // lifecycle is observed from the fragment; requireActivity throws if the fragment is
            // detached.
            WebView(component.requireActivity())
                .apply { observeLifecycleOf(component) }
        }

        else -> {
            // Any owner that is neither a ComponentActivity nor a Fragment fails here, before
            // layout params or settings are applied.
            throw IllegalArgumentException("Unsupported component type: ${component::class.java.name}")
        }
    }.apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        with(settings) {
            // JavaScript is needed both for the widget script and for the appInterface bridge
            // added in loadUnifyWidget.
            javaScriptEnabled = true
            blockNetworkLoads = false
        }
    }

internal fun WebView.loadUnifyWidget(
    unifyWidgetConfig: UnifyWidgetConfig,
    delegate: UnifyWidgetDelegate,
    coroutineScope: CoroutineScope,
    onLoaded: () -> Unit = {},
) {
    // A non-null url means this WebView has already started a page, so clients, bridge and content
    // are not set up again and onLoaded is called at once instead of from onPageFinished.
    if (url != null) {
        onLoaded()
        return
    }

    val widgetId = unifyWidgetConfig.widgetId
    val onTermination = unifyWidgetConfig.onTermination

    webViewClient = object : TerminationHandlingWebViewClient(onTermination) {
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?,
        ): Boolean =
            if (request?.url?.toString()?.startsWith("file:///android_asset") == true)
                false
            else
                delegate.shouldOverrideUrlLoad()

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            Timber.tag("Unify").d("onPageStarted:")
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            Timber.tag("Unify").d("onPageFinished:")
            // This runs for every finished page, not only the first, so onLoaded can fire more
            // than once.
            onLoaded.invoke()
        }
    }
    webChromeClient = object : WebChromeClient() {
        override fun onConsoleMessage(message: ConsoleMessage): Boolean {
            // Console messages are converted only when at least one Timber tree is planted; the
            // true returned below marks them handled either way.
            if (Timber.forest().isNotEmpty()) {
                // Maps the JavaScript console level to an android.util.Log priority; a null level
                // skips logging.
                message.messageLevel()?.let {
                    when (it) {
                        ConsoleMessage.MessageLevel.TIP -> Log.VERBOSE
                        ConsoleMessage.MessageLevel.LOG -> Log.INFO
                        ConsoleMessage.MessageLevel.WARNING -> Log.WARN
                        ConsoleMessage.MessageLevel.ERROR -> Log.ERROR
                        ConsoleMessage.MessageLevel.DEBUG -> Log.DEBUG
                    }
                }?.let { priority ->
                    val tree = Timber.tag(widgetId)
                    // Errors carry an exception so they are reported with a stack trace
                    if (priority == Log.ERROR) {
                        tree.log(priority, UnifyWebViewException(),
                            "%s:%d: %s",
                            message.sourceId().removePrefix("file:///android_asset/"),
                            message.lineNumber(),
                            message.message())
                    } else {
                        tree.log(priority,
                            "%s:%d: %s",
                            message.sourceId().removePrefix("file:///android_asset/"),
                            message.lineNumber(),
                            message.message())
                    }
                }
            }
            return true
        }
    }

    // Page script sees this object as appInterface; it is added before any content is loaded so
    // the first page can reach it.
    addJavascriptInterface(
        WebAppInterface(
            webView = this,
            gatewayClient = UnifyWidgetLibrary.gatewayClient,
            delegate = delegate,
            coroutineScope = coroutineScope
        ),
        "appInterface"
    )

    // Placeholders in the template are filled from this map and from the config's
    // parameterArguments; the widget entry builds a tag named after widgetId with its own
    // attributes placeholder.
    val updatedHtml = TemplateInterpolator(
        mapOf(
            "sentry-api-key" to "YOUR_SENTRY_API_KEY",
            "widget-js-filename" to widgetId,
            "widget" to "<$widgetId %{attributes} />"
        ),
        unifyWidgetConfig.parameterArguments,
        assetManagerProvider = UnifyWidgetLibrary.assetManagerProvider
    ).generateUpdatedHtml()
    // The asset base URL lets relative paths in the generated HTML resolve against bundled assets;
    // unsupported WebView versions get a static asset page instead.
    if (UnifyWidgetLibrary.isWebViewVersionSupported()) {
        Timber.tag("Unify").d("loadDataWithBaseURL")
        loadDataWithBaseURL(
            "file:///android_asset",
            updatedHtml,
            "text/html; charset=utf-8",
            "UTF-8",
            null
        )
    } else {
        Timber.e("Unsupported WebView version")
        loadUrl("file:///android_asset/unsupportedVersion.html")
    }
}
