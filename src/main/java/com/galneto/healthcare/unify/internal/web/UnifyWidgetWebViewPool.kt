/*
 * Caches WebViews by a stable UUID so that repeated requests with the same key share one instance
 * until remove drops it.
 */
package com.galneto.healthcare.unify.internal.web

import android.webkit.WebView
import timber.log.Timber
import java.util.UUID

internal object UnifyWidgetWebViewPool {
    private val pool = mutableMapOf<UUID, WebView>()
    internal fun getOrPut(
        stableUUIDGenerator: () -> UUID,
        webViewFactory: () -> WebView,
    ): WebView {
        val stableUuid = stableUUIDGenerator()
        // The pool lookup runs only when a tree is planted, and its only effect is a reuse log
        // line.
        if (Timber.treeCount >= 1 && pool.containsKey(stableUuid)) {
            Timber.d("WebView for $stableUuid already found in pool, not creating a new one")
        }
        return pool.getOrPut(stableUuid) {
            Timber.d("Creating new WebView for $stableUuid to be stored in pool")
            webViewFactory()
        }
    }

    // Removes every pool entry that holds the given WebView
    internal fun remove(webView: WebView) {
        pool.keys.removeAll(pool.filterValues { it == webView }.keys)
    }
}
