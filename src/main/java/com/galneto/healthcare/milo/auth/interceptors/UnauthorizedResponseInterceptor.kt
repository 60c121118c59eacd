package com.galneto.healthcare.milo.auth.interceptors

import com.galneto.healthcare.milo.auth.helpers.ErrorResponseHelper
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Hands every response to ErrorResponseHelper, which acts on a 401 whose reason calls for a
 * revoke. The response itself is passed on unchanged.
 */
class UnauthorizedResponseInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        ErrorResponseHelper.handleErrorResponse(response)
        return response
    }
}
