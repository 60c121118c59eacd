/*
 * Hosts the OAuth login page in a WebView and passes the authorization redirect back to the
 * system. When the view is created, the fragment installs a WebViewClient. It then wipes cookies
 * and history and loads a newly built authorization URL. The client checks each navigation: an
 * OAuth error in the URL ends the activity, and a URL with the redirect scheme and a code
 * parameter is sent out as an ACTION_VIEW intent instead of being loaded. A single progress dialog
 * field covers page loads, and cookies are cleared again when the fragment is destroyed.
 */
package com.galneto.healthcare.milo.auth.fragments

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.addCallback

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.R
import com.galneto.healthcare.milo.auth.helpers.BuildAuthorizationUrlUseCase
import com.galneto.healthcare.milo.auth.helpers.ErrorResponseHelper
import com.galneto.healthcare.util.toast

import java.io.UnsupportedEncodingException

import timber.log.Timber

class WebLoginFragment : WebViewSupportFragment() {
    private val app: MiloAuthBaseApplication = MiloAuthBaseApplication.instance

    private val buildAuthorizationUrlUseCase = BuildAuthorizationUrlUseCase.create(app)

    private val redirectUri: String = app.getOAuthRedirectUri()

    private var dialog: ProgressDialog? = null

    /**
     * Read from shared preferences on every access, so the URL is built from the value stored at
     * that moment.
     */
    private val deviceCode: String
        get() = app.sharedPreferences.getString("auth_device_code", "")!!

    /**
     * Turns a missing WebView into an IllegalStateException, so callers need no null checks.
     */
    private fun requireWebView(): WebView {
        return webView ?: throw IllegalStateException("WebView is not available but required")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bound to this fragment's lifecycle. Back walks the WebView history and closes the
        // activity once none is left.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            requireWebView().apply {
                if (canGoBack()) {
                    goBack()
                } else {
                    activity?.finish()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The WebView is configured only after the parent has created the view.
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        requireWebView().apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val activity = requireActivity()
                    val uri = request.url

                    // isErrorParameterPresent runs first and has side effects: on an error it
                    // logs, shows a toast and finishes the activity, and the URL then goes to
                    // default handling. Only the redirect URI's scheme is compared, not its host
                    // or path, so any URL with that scheme and a code query parameter matches.
                    return if (!isErrorParameterPresent(uri) &&
                        Uri.parse(redirectUri).scheme == uri.scheme &&
                        uri.queryParameterNames.contains("code")
                    ) {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        // Returning true stops the WebView from loading the redirect itself.
                        true
                    } else {
                        super.shouldOverrideUrlLoading(view, request)
                    }
                }

                override fun onPageStarted(
                    view: WebView?,
                    url: String?,
                    favicon: Bitmap?,
                ) {
                    // One dialog field is kept. It is created on the first page start if the
                    // activity is attached, and a dialog that is still showing is cancelled on a
                    // later start. The last argument makes it cancelable by the user.
                    if (dialog?.isShowing == true) {
                        dialog?.cancel()
                    }
                    if (dialog == null) {
                        dialog =
                            activity?.let {
                                ProgressDialog.show(
                                    it, null,
                                    getString(R.string.auth_wait_for_organisations), true, true,
                                )
                            }
                    }
                    super.onPageStarted(view, url, favicon)
                }

                override fun onPageFinished(
                    view: WebView?,
                    url: String?,
                ) {
                    super.onPageFinished(view, url)
                    dialog?.dismiss()
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    super.onReceivedError(view, request, error)
                    // Failures of subresources such as images or scripts are ignored; only a
                    // failed main page dismisses the dialog, shows a toast and is logged to
                    // analytics and Timber.
                    if (request.isForMainFrame) {
                        dialog?.dismiss()
                        activity?.toast(getString(R.string.auth_token_response_error), Toast.LENGTH_LONG)
                        val webErrorBundle =
                            Bundle().apply {
                                putString(
                                    "login_error",
                                    "description: ${error.description}\nfailing url: ${request.url}",
                                )
                            }
                        app.analyticsHelper.logEvent(
                            "authent_web_login_error",
                            webErrorBundle,
                        )
                        Timber.e(Throwable("Web login error: ${error.errorCode} ${error.description}"))
                    }
                }
            }
        }
        return rootView
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        loadUrl()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears web session cookies so a later login does not reuse the previous session.
        removeAllCookies()
    }

    private fun loadUrl() {
        val authUrl =
            buildAuthorizationUrlUseCase(
                baseUrl = app.baseUrl.urlString,
                deviceCode = deviceCode,
                isStaging = app.isStaging,
            )
        // Cookies and history are cleared before loading, so pressing back on the first page
        // finishes the activity instead of returning to an earlier session.
        removeAllCookies()
        requireWebView().clearHistory()

        requireActivity().also {
            app.analyticsHelper.logEvent(
                "authent_web_login_authenticate",
            )
        }

        try {
            requireWebView().loadUrl(authUrl)
        } catch (e: UnsupportedEncodingException) {
            Timber.e(e)
        }
    }

    /**
     * Both error and error_description must be present; with only one, the URL counts as
     * error-free. The toast is skipped when error has no value, but the event is still logged and
     * the activity finished.
     */
    private fun isErrorParameterPresent(uri: Uri): Boolean {
        if (uri.queryParameterNames.contains("error") && uri.queryParameterNames.contains("error_description")) {
            val error = uri.getQueryParameter("error")
            requireActivity().apply {
                val webErrorBundle =
                    Bundle().apply {
                        putString("error_title", error)
                        putString("error_description", uri.getQueryParameter("error_description"))
                    }
                app.analyticsHelper.logEvent(
                    "authent_web_login_oauth_error",
                    webErrorBundle,
                )

                if (error != null) {
                    toast(ErrorResponseHelper.mapOAuthCallbackErrorToMessage(error), Toast.LENGTH_LONG)
                }
                finish()
            }
            return true
        }
        return false
    }

    private fun removeAllCookies() {
        // Null means no completion callback; flush writes the removal to persistent storage.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }
}
