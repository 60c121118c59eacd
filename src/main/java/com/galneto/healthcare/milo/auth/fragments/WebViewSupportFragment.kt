package com.galneto.healthcare.milo.auth.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment

/**
 * A support-library Fragment whose view is a single WebView. The WebView is paused and resumed
 * with the fragment and destroyed with it.
 */
open class WebViewSupportFragment : Fragment() {
    private var currentWebView: WebView? = null
    private var isWebViewAvailable = false

    /**
     * Null before onCreateView and once the view is destroyed.
     */
    val webView: WebView?
        get() = if (isWebViewAvailable) currentWebView else null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        currentWebView?.destroy()
        val newWebView = WebView(requireContext())
        currentWebView = newWebView
        isWebViewAvailable = true
        return newWebView
    }

    override fun onPause() {
        super.onPause()
        webView?.onPause()
    }

    override fun onResume() {
        webView?.onResume()
        super.onResume()
    }

    override fun onDestroyView() {
        isWebViewAvailable = false
        super.onDestroyView()
    }

    override fun onDestroy() {
        currentWebView?.destroy()
        currentWebView = null
        super.onDestroy()
    }
}
