package com.galneto.healthcare.milo.auth.interceptors

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the headers the gateway needs on top of the authenticated client's: the app token is
 * issued by one Milo server, so the gateway is told which one, as the Milo base URL in use (read
 * on every request, so a staging switch is followed), and that JSON is expected back.
 */
class GatewayHeadersInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header(MILO_BASE_URL_HEADER, MiloAuthBaseApplication.instance.baseUrl.urlString)
            .header("Accept", "application/json")
            .build()
        return chain.proceed(request)
    }

    companion object {
        const val MILO_BASE_URL_HEADER = "X-Milo-Base-Url"
    }
}
