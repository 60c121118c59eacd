/*
 * Defines the library-wide settings contract. The gateway client, base URL and asset manager
 * provider are backed by nullable fields that setOptions fills. A shared WebView check compares
 * the major version of the current WebView package against MIN_WEB_VIEW_VERSION.
 */
package com.galneto.healthcare.unify

import android.content.Context
import android.content.res.AssetManager
import android.webkit.WebView
import okhttp3.OkHttpClient
import timber.log.Timber

sealed class UnifyWidgetLibraryConfig {
    protected companion object {
        @JvmStatic
        protected val DEBUGGABLE = BuildConfig.DEBUG
        @JvmStatic
        protected val MIN_WEB_VIEW_VERSION = 66
    }

    internal abstract val gatewayClient: OkHttpClient

    internal abstract val gatewayBaseUrl: String

    internal abstract val assetManagerProvider: () -> AssetManager

    protected open val enableWebContentsDebugging = DEBUGGABLE

    protected var nullableGatewayClient: OkHttpClient? = null

    protected var nullableGatewayBaseUrl: String? = null

    protected var nullableAssetManagerProvider: (() -> AssetManager)? = null

    abstract fun setOptions(gatewayClient: OkHttpClient, gatewayBaseUrl: String, context: Context)

    open fun isWebViewVersionSupported(): Boolean {
        val packageInfo = WebView.getCurrentWebViewPackage() ?: return false

        // Only the text before the first dot is parsed, so a versionName of "70.1.2" gives 70 and
        // passes. A null name or a non-numeric prefix yields false without logging.
        return when (val version = packageInfo.versionName?.substringBefore('.')?.toIntOrNull()) {
            is Int -> {
                if (version >= MIN_WEB_VIEW_VERSION) true
                else version.let {
                    Timber.e(IllegalStateException("WebView version $it is not supported"))
                    false
                }
            }
            null -> false
        }
    }
}
