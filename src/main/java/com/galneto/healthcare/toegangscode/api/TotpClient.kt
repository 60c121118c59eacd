package com.galneto.healthcare.toegangscode.api

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.interceptors.AppTokenAuthenticator
import com.galneto.healthcare.milo.auth.interceptors.AppTokenInterceptor
import com.galneto.healthcare.milo.auth.interceptors.UnauthorizedResponseInterceptor
import com.galneto.healthcare.milo.auth.pinning.addMiloServerCertificatePinner
import com.galneto.healthcare.milo.client.gson.MiloGsonBuilder
import com.galneto.healthcare.milo.util.UserAgentInterceptor

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TotpClient(baseUrl: String, app: MiloAuthBaseApplication) {
    val okHttpClient: OkHttpClient
    val retrofit: Retrofit
    val totp: TotpService

    init {
        val okHttpClientBuilder =
            OkHttpClient.Builder().addInterceptor(UserAgentInterceptor(app.userAgent)).addMiloServerCertificatePinner()
        val retrofitBuilder =
            Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create(MiloGsonBuilder.newDefaultBuilder().create()))
        // A separate AuthUtil instance supplies the app token for this client's requests.
        val authUtil = AuthUtil()
        // OkHttp runs application interceptors in the order they are added: user agent, then
        // unauthorized handling, then the app token. The authenticator runs only when the server
        // answers with a 401.
        okHttpClient = okHttpClientBuilder
            .addInterceptor(UnauthorizedResponseInterceptor())
            .authenticator(AppTokenAuthenticator())
            .addInterceptor(AppTokenInterceptor(authUtil))
            .build()
        retrofit = retrofitBuilder
            .client(okHttpClient)
            .build()
        // Every request made through this service uses the pinned, authenticated client built
        // above.
        totp = retrofit.create(TotpService::class.java)
    }
}
