/*
 * Test library config that reports every WebView version as supported and debugging off,
 * forwarding gateway, asset and option calls to a UnifyWidgetLibraryConfigImpl built from the test
 * class name.
 */
package com.galneto.healthcare.unify

import android.content.Context
import android.content.res.AssetManager
import okhttp3.OkHttpClient

@Suppress("TestOnly")
class TestableUnifyWidgetLibraryConfigImpl(testClassName: String) :
    UnifyWidgetLibraryConfig() {
    override val enableWebContentsDebugging: Boolean = false
    /**
     * Properties initialize top-down, so enableWebContentsDebugging is already set when read here.
     */
    private val delegate = UnifyWidgetLibraryConfigImpl(testClassName, enableWebContentsDebugging)

    override fun isWebViewVersionSupported(): Boolean = true

    override val gatewayClient: OkHttpClient
        get() = delegate.gatewayClient
    override val gatewayBaseUrl: String get() = delegate.gatewayBaseUrl

    override val assetManagerProvider: () -> AssetManager
        get() = delegate.assetManagerProvider

    override fun setOptions(
        gatewayClient: OkHttpClient,
        gatewayBaseUrl: String,
        context: Context
    ) {
        delegate.setOptions(gatewayClient, gatewayBaseUrl, context)
    }
}
