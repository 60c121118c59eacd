package com.galneto.healthcare.unify.internal.web.lifecycle

import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import timber.log.Timber

/**
 * This WebView client is to be used whenever the [WebView]'s lifecycle needs to be captured, specifically
 * when the underlying rendering process crashes. Informing the Android system that we have handled the
 * termination sets the [Application] up to continue running, instead of being killed immediately.
 *
 * @param onTermination Optional callback to run whenever the underlying rendering process crashes.
 *      Note that WebView cleanup is handled internally and is unrelated to this callback.
 */
internal abstract class TerminationHandlingWebViewClient(
    private val onTermination: (() -> Unit)?
) : WebViewClient() {

    /**
     * The renderer is gone and this WebView cannot be reused, so it is always detached and
     * destroyed here, whether or not a callback was given.
     */
    override fun onRenderProcessGone(theCrashedWebView: WebView?, renderProcessGoneDetail: RenderProcessGoneDetail?): Boolean {
        // renderProcessGoneDetail can be null according to the documentation.
        if (Timber.treeCount >= 1 && renderProcessGoneDetail?.didCrash() == false) {
            Timber.e("System killed the WebView rendering process to reclaim memory")
        } else {
            Timber.e("The WebView rendering process crashed!")
        }

        // Detach the crashed WebView so it can be cleaned up by the system / garbage collector.
        (theCrashedWebView?.parent as? ViewGroup)?.removeView(theCrashedWebView)
        // Destroyed only after removal from its parent, so a destroyed view is not left in the
        // hierarchy.
        theCrashedWebView?.destroy()

        // Runs after cleanup, so the callback sees the WebView already detached and destroyed.
        onTermination?.invoke()

        // If onTermination is set the developer has chosen to handle the termination. Otherwise fallback
        // to the default, which may return false.
        return onTermination != null || super.onRenderProcessGone(theCrashedWebView, renderProcessGoneDetail)
    }
}
