/*
 * Builds one OkHttp and Retrofit stack for the TOTP API and provides a helper that fetches the
 * shared secret, stores it and backs it up. The init block adds to the OkHttp client a user agent,
 * certificate pinning, unauthorized-response handling, an app-token authenticator and app-token
 * injection. It then passes that client to Retrofit with the Milo Gson converter to create
 * TotpService. retrieveAndStoreSecretKey enqueues getSharedSecret and sends each outcome to one of
 * its callbacks.
 */
package com.galneto.healthcare.toegangscode.api

import android.content.Context

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.interceptors.AppTokenAuthenticator
import com.galneto.healthcare.milo.auth.interceptors.AppTokenInterceptor
import com.galneto.healthcare.milo.auth.interceptors.UnauthorizedResponseInterceptor
import com.galneto.healthcare.milo.auth.pinning.addMiloServerCertificatePinner
import com.galneto.healthcare.milo.client.gson.MiloGsonBuilder
import com.galneto.healthcare.milo.util.UserAgentInterceptor

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TotpClient(baseUrl: String, app: MiloAuthBaseApplication) {
    val okHttpClient: OkHttpClient
    val retrofit: Retrofit
    val totp: TotpService

    init {
        val okHttpClientBuilder =
            OkHttpClient.Builder().addInterceptor(UserAgentInterceptor(app.userAgent)).addMiloServerCertificatePinner()
        // The endpoint path in TotpService starts with "/", so Retrofit resolves it from the host
        // root and drops any path part of baseUrl.
        val retrofitBuilder =
            Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create(MiloGsonBuilder.newDefaultBuilder().create()))
        val authUtil = AuthUtil()
        // OkHttp runs application interceptors in the order they are added, so the user agent is
        // set before the unauthorized-response and app-token interceptors run.
        okHttpClient = okHttpClientBuilder
            .addInterceptor(UnauthorizedResponseInterceptor())
            .authenticator(AppTokenAuthenticator())
            .addInterceptor(AppTokenInterceptor(authUtil))
            .build()
        retrofit = retrofitBuilder
            .client(okHttpClient)
            .build()
        totp = retrofit.create(TotpService::class.java)
    }
}

/**
 * Retrofit delivers these callbacks on its callback executor, which is the main thread on Android
 * by default. Exactly one of onFailedWithException/onFailedWithErrorBody (each followed by onFetchDone),
 * onEncryptionError (the encrypted backup of the stored secret failed; by default the same as
 * onSuccess) and onSuccess is called for a call.
 */
fun retrieveAndStoreSecretKey(
    totpClient: TotpClient,
    context: Context,
    onFailedWithException: (t: Throwable) -> Unit = {},
    onFailedWithErrorBody: (ResponseBody?) -> Unit = {},
    onFetchDone: () -> Unit = {},
    onSuccess: () -> Unit = {},
    onEncryptionError: (t: Throwable) -> Unit = { onSuccess() },
) {
    totpClient.totp.getSharedSecret("").enqueue(object : Callback<SharedSecretResponse> {
        override fun onResponse(call: Call<SharedSecretResponse>, response: Response<SharedSecretResponse>) {
            // Success needs a body with a non-empty secret. A successful response with a null or
            // empty secret goes to the run branch, where errorBody() is null, so
            // onFailedWithErrorBody receives null.
            response.body()?.sharedSecret?.takeIf { it.isNotEmpty() }?.let { sharedSecret ->
                AuthUtil.setUserData(context, AuthUtil.SHARED_SECRET_KEY, sharedSecret)
                // The secret is stored before the backup runs. On this branch onFetchDone is not
                // called.
                AuthUtil().backupTotp().onSuccess { onSuccess() }.onFailure(onEncryptionError)
            } ?: run {
                onFailedWithErrorBody(response.errorBody())
                onFetchDone()
            }
        }

        // Retrofit calls this on network or conversion failures, when there is no HTTP response to
        // inspect.
        override fun onFailure(call: Call<SharedSecretResponse>, t: Throwable) {
            onFailedWithException(t)
            onFetchDone()
        }
    })
}
