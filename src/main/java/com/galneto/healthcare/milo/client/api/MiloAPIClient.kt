/*
 * Builds three Retrofit service proxies over one shared OkHttp setup that adds a user agent and
 * certificate pinning. The auth service uses the plain client, with no token handling. The main
 * service uses a derived client that attaches the app token, reacts to unauthorized responses and
 * retries through an authenticator. The gateway service takes that authenticated client, adds
 * gateway headers, and targets the application's gateway base URL rather than the constructor's
 * baseUrl.
 */
package com.galneto.healthcare.milo.client.api

import com.galneto.healthcare.milo.KaminoInternalApi
import com.galneto.healthcare.milo.apitools.infrastructure.ApiClient
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.interceptors.AppTokenAuthenticator
import com.galneto.healthcare.milo.auth.interceptors.AppTokenInterceptor
import com.galneto.healthcare.milo.auth.interceptors.GatewayHeadersInterceptor
import com.galneto.healthcare.milo.auth.interceptors.UnauthorizedResponseInterceptor
import com.galneto.healthcare.milo.auth.pinning.addMiloServerCertificatePinner
import com.galneto.healthcare.milo.client.gson.MiloGsonBuilder
import com.galneto.healthcare.milo.util.UserAgentInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MiloAPIClient(val baseUrl: String, userAgent: String) {

    val miloAuthAPI: MiloAuthAPI
    val miloAPI: MiloAPI
    internal val kaminoApi: KaminoInternalApi

    init {

        val baseHttpClient = OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor(userAgent))
            .addMiloServerCertificatePinner()
        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(MiloGsonBuilder.newDefaultBuilder().create()))

        // Built once so the derived clients share its connection pool and dispatcher through
        // newBuilder.
        val baseClient = baseHttpClient.build()
        val baseRetrofit = retrofitBuilder.client(baseClient).build()

        miloAuthAPI = baseRetrofit.create(MiloAuthAPI::class.java)


        val authUtil = AuthUtil()
        val authenticatedClient = baseClient
            .newBuilder()
            .addInterceptor(UnauthorizedResponseInterceptor())
            .authenticator(AppTokenAuthenticator())
            .addInterceptor(AppTokenInterceptor(authUtil))
            .build()
        // Reuses the same Retrofit builder, so the base URL and Gson converter carry over; only
        // the client changes.
        val authenticatedRetrofit = retrofitBuilder.client(authenticatedClient).build()

        miloAPI = authenticatedRetrofit.create(MiloAPI::class.java)

        kaminoApi = ApiClient(
            baseUrl = MiloAuthBaseApplication.instance.gatewayBaseUrl.urlString,
            okHttpClientBuilder = authenticatedClient.newBuilder()
                .addInterceptor(GatewayHeadersInterceptor())
        ).createService(KaminoInternalApi::class.java)
    }
}
