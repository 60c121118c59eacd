/*
 * OkHttp interceptor that stamps every outgoing request with the User-Agent string given at
 * construction.
 */
package com.galneto.healthcare.milo.util

import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor(private val description: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // header() replaces any existing User-Agent value instead of adding a second one.
        val requestWithUserAgent = originalRequest.newBuilder()
            .header("User-Agent", description)
            .build()

        return chain.proceed(requestWithUserAgent)
    }
}
