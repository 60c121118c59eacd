@file:JvmName("TotpClientKt")

package com.galneto.healthcare.toegangscode.api

import android.content.Context

import com.galneto.healthcare.milo.auth.helpers.AuthUtil

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit delivers these callbacks on its callback executor, which is the main thread on Android
 * by default.
 */
fun TotpClient.retrieveAndStoreSecretKey(
    context: Context,
    onFailure: (t: Throwable) -> Unit = {},
    onEmptySecretOrBody: (ResponseBody?) -> Unit = {},
    onComplete: () -> Unit = {},
) {
    totp.getSharedSecret("").enqueue(object : Callback<SharedSecretResponse> {
        override fun onResponse(call: Call<SharedSecretResponse>, response: Response<SharedSecretResponse>) {
            // A non-2xx response has a null body, so it falls through with its error body. A 2xx
            // response with a missing or empty secret passes a null error body.
            response.body()?.sharedSecret?.takeIf { it.isNotEmpty() }?.let { sharedSecret ->
                AuthUtil.setUserData(context, "totp_shared_secret", sharedSecret)
                // The backup runs only after the secret has been stored.
                AuthUtil().backupTotp()
                onComplete()
            } ?: run {
                onEmptySecretOrBody(response.errorBody())
            }
        }

        override fun onFailure(call: Call<SharedSecretResponse>, t: Throwable) = onFailure(t)
    })
}
