/*
 * Exposes one process-wide library configuration. Every property and setOptions call is forwarded
 * to a UnifyWidgetLibraryConfigImpl.
 */
package com.galneto.healthcare.unify

import android.content.Context
import android.content.res.AssetManager
import okhttp3.OkHttpClient

object UnifyWidgetLibrary : UnifyWidgetLibraryConfig() {
    /**
     * Passing this object's simple class name makes the impl's "not initialised" error name the
     * object that callers use.
     */
    private val delegate: UnifyWidgetLibraryConfig = UnifyWidgetLibraryConfigImpl(javaClass.simpleName)

    override val gatewayClient: OkHttpClient
        get() = delegate.gatewayClient

    override val gatewayBaseUrl: String
        get() = delegate.gatewayBaseUrl

    override val assetManagerProvider: () -> AssetManager
        get() = delegate.assetManagerProvider

    override fun setOptions(gatewayClient: OkHttpClient, gatewayBaseUrl: String, context: Context) {
        delegate.setOptions(gatewayClient, gatewayBaseUrl, context)
    }
}
