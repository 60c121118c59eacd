/*
 * Carries messages from a web widget to native code and sends HTTP results back to it. postMessage
 * takes a JSON string from page script and starts a coroutine that parses it on the default
 * dispatcher. Events go to the delegate. HTTP requests have their URL mapped onto the configured
 * gateway base URL, are checked against that gateway's protocol, host and port, and lose their
 * Authorization and Cookie headers. They are then sent through the gateway OkHttpClient. Each
 * reply's status and body are JSON-encoded and handed to window.onMessageReceive on the main
 * thread, tagged with the widget's callbackId.
 */
package com.galneto.healthcare.unify.internal.web

import android.util.Patterns
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.galneto.healthcare.unify.UnifyWidgetLibrary
import com.galneto.healthcare.unify.internal.delegates.UnifyWidgetDelegate
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Parsing and encoding run on defaultCoroutineDispatcher, and waiting for the network runs on
 * ioCoroutineDispatcher; by default these are Dispatchers.Default and Dispatchers.IO.
 */
internal class WebAppInterface(
    private val webView: WebView,
    private val gatewayClient: OkHttpClient,
    internal val delegate: UnifyWidgetDelegate,
    private val coroutineScope: CoroutineScope,
    private val defaultCoroutineDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val ioCoroutineDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    private companion object {
        var nextId = 0
    }

    /**
     * The page calls this through the JavaScript bridge, and it returns at once. Each message gets
     * its own coroutine, so replies can reach the page in a different order than the requests were
     * sent; callbackId is what pairs them up.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        coroutineScope.launch {
            process(message)
        }
    }

    private suspend fun process(message: String) {
        withContext(defaultCoroutineDispatcher) {
            Timber.d(message)

            // JSONObject.get throws JSONException when there is no "type" key, so such messages
            // are logged and dropped here as well.
            val messageType = try {
                val json = JSONObject(message)
                json["type"]
            } catch (e: JSONException) {
                Timber.e(e)
                return@withContext
            }

            // Messages of any other type are ignored. A message that does not fit its type, or
            // whose URL cannot be read, is logged and dropped too.
            try {
                when (messageType) {
                    "SEND_HTTP_REQUEST" -> {
                        // The full message is decoded a second time, now into the typed request
                        // class.
                        val request = Json.decodeFromString<WidgetRequest>(message)
                        handleNetworkRequest(request)
                    }

                    "EVENT_HANDLER" -> {
                        val event = Json.decodeFromString<WidgetEvent>(message)
                        delegate.handleEvent(event)
                    }
                }
            } catch (e: SerializationException) {
                Timber.e(e)
            } catch (e: MalformedURLException) {
                Timber.e(e)
            }
        }
    }

    private suspend fun handleNetworkRequest(request: WidgetRequest) {
        // Widget URLs point at a local gateway placeholder; map them onto the configured gateway base URL
        val url: URL = if (request.url.contains("file:///gateway/api/v0")) {
            val urlString = request.url.replace("file:///gateway/api/v0", UnifyWidgetLibrary.gatewayBaseUrl)
            URL(urlString.replace("gateway/api/v0/", ""))
        } else {
            val url = request.url.takeIf {
                Patterns.WEB_URL.matcher(it).matches()
            } ?: (UnifyWidgetLibrary.gatewayBaseUrl + request.url)
            URL(url.replace("gateway/api/v0/", ""))
        }

        // The gateway client is only used for requests to the configured gateway
        if (!isGatewayUrl(url)) {
            // Only the host is logged, not the full URL.
            Timber.w("Request to %s is not sent, it does not point at the gateway", url.host)
            return
        }

        // Credentials supplied by the widget are never forwarded
        val modifiedHeaders = request.headers.filterKeys {
            !it.equals("Authorization", ignoreCase = true) && !it.equals("Cookie", ignoreCase = true)
        }

        // This is a statement, not an expression, so any method other than these three sends
        // nothing.
        when (request.method) {
            HttpMethod.GET -> performGetRequest(
                request.callbackId,
                url,
                modifiedHeaders
            )

            HttpMethod.POST -> performPostRequest(
                request.callbackId,
                request,
                url,
                modifiedHeaders
            )

            HttpMethod.PUT -> performPutRequest(
                request.callbackId,
                request,
                url,
                modifiedHeaders
            )
        }
    }

    private fun isGatewayUrl(url: URL): Boolean {
        val gatewayUrl = URL(UnifyWidgetLibrary.gatewayBaseUrl)
        val port = if (url.port == -1) url.defaultPort else url.port
        val gatewayPort = if (gatewayUrl.port == -1) gatewayUrl.defaultPort else gatewayUrl.port
        return url.protocol.equals(gatewayUrl.protocol, ignoreCase = true) &&
            url.host.equals(gatewayUrl.host, ignoreCase = true) &&
            port == gatewayPort
    }

    private suspend fun performPostRequest(
        callbackId: Int,
        request: WidgetRequest,
        url: URL,
        headers: Map<String, String>
    ) {
        // Any exception here, including a network IOException passed on from
        // fetchAndForwardResponse, is only logged; the page gets no message for this callbackId.
        try {
            val requestBody = request.body.toRequestBody(
                "application/json; charset=utf-8".toMediaType()

            )

            val apiRequest = Request.Builder()
                .url(url)
                .post(requestBody)
                .headers(headers.toHeaders())
                .build()

            fetchAndForwardResponse(apiRequest, callbackId)
        } catch (e: Exception) {
            Timber.e(e, "POST request failed")
        }
    }


    /**
     * Same as the POST path except for the HTTP verb.
     */
    private suspend fun performPutRequest(
        callbackId: Int,
        request: WidgetRequest,
        url: URL,
        headers: Map<String, String>
    ) {
        try {
            val requestBody = request.body.toRequestBody(
                "application/json; charset=utf-8".toMediaType()

            )

            val apiRequest = Request.Builder()
                .url(url)
                .put(requestBody)
                .headers(headers.toHeaders())
                .build()

            fetchAndForwardResponse(apiRequest, callbackId)
        } catch (e: Exception) {
            Timber.e(e, "PUT request failed")
        }
    }


    private suspend fun performGetRequest(
        callbackId: Int,
        url: URL,
        headers: Map<String, String>
    ) {
        // A GET request has no body; the builder defaults to GET.
        try {
            val apiRequest = Request.Builder()
                .url(url)
                .headers(headers.toHeaders())
                .build()

            fetchAndForwardResponse(apiRequest, callbackId)
        } catch (e: Exception) {
            Timber.e(e, "GET request failed")
        }
    }

    /**
     * suspendCancellableCoroutine wraps OkHttp's callback-based enqueue. If the coroutine is
     * cancelled, the call is cancelled too. Failures resume with the IOException, which the
     * caller's catch handles.
     */
    private suspend fun fetchAndForwardResponse(apiRequest: Request, callbackId: Int) {
        val response = withContext(ioCoroutineDispatcher) {
            suspendCancellableCoroutine { continuation ->
                val call = gatewayClient.newCall(apiRequest)

                continuation.invokeOnCancellation {
                    call.cancel()
                }

                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resumeWithException(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        continuation.resume(response)
                    }
                })
            }
        }

        // onResponse also fires for non-2xx statuses, so ok is always true here; the page must
        // check the status field.
        sendMessage(true, callbackId, response)
    }

    private suspend fun sendMessage(ok: Boolean, callbackId: Int, response: Response) {
        val message = withContext(defaultCoroutineDispatcher) {
            // ResponseBody.string() reads the whole body into memory and closes it, and this
            // happens on the default dispatcher.
            Json.encodeToString<WidgetResponse>(
                WidgetResponse(
                    ok, callbackId, "RECV_HTTP_REQUEST", WidgetData(
                        status = response.code,
                        body = response.body?.string()
                    )
                )
            )
        }

        // WebView methods must run on the main thread. The JSON text is inserted directly as a
        // JavaScript object literal; evaluateJavascript runs it as it is, with no URL decoding.
        withContext(Dispatchers.Main) {
            // The message is always an encoded WidgetResponse object, so it forms a valid argument
            // expression.
            webView.evaluateJavascript("window.onMessageReceive($message)", null)
        }
    }
}
