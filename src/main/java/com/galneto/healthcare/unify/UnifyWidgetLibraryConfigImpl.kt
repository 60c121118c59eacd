/*
 * Stores the options passed to setOptions and returns them through getters that throw, naming
 * className, until setOptions has run once. A later call replaces all three values. Construction
 * turns on WebView contents debugging only when the flag is true, and the flag defaults to the
 * debug build setting.
 */
package com.galneto.healthcare.unify

import android.content.Context
import android.content.res.AssetManager
import android.webkit.WebView
import okhttp3.OkHttpClient

class UnifyWidgetLibraryConfigImpl(private val className: String, override val enableWebContentsDebugging: Boolean) : UnifyWidgetLibraryConfig() {
    init {
        if (enableWebContentsDebugging) {
            WebView.setWebContentsDebuggingEnabled(enableWebContentsDebugging)
        }
    }

    constructor(className: String) : this(className, DEBUGGABLE)

    override val gatewayClient: OkHttpClient
        get() = checkAndGet { nullableGatewayClient }

    override val gatewayBaseUrl: String
        get() = checkAndGet { nullableGatewayBaseUrl }

    override val assetManagerProvider: () -> AssetManager
        get() = checkAndGet { nullableAssetManagerProvider }

    override fun setOptions(gatewayClient: OkHttpClient, gatewayBaseUrl: String, context: Context) {
        nullableGatewayClient = gatewayClient
        // Strip trailing slashes from the base URL.
        nullableGatewayBaseUrl = gatewayBaseUrl.run {
            // indexOfLast finds the last non-slash character, so "base/api//" becomes "base/api".
            // An empty or all-slash input gives -1 and becomes the empty string.
            indexOfLast { it != '/' }.takeIf { it >= 0 }?.let {
                substring(0, it + 1)
            } ?: ""
        }
        // Only the application context is captured, so the provider does not keep the passed
        // activity alive.
        val applicationContext = context.applicationContext
        nullableAssetManagerProvider = { applicationContext.assets }
    }

    private fun <T> checkAndGet(getter: () -> T?): T =
        getter() ?: error("Initialise the Unify Widget Library at least once by calling $className.setOptions")
}
