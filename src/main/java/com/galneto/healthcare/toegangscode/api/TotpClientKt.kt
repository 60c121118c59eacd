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
            // A non-2xx response has a null body, so it falls through with its error body. A 2xx
            // response with a missing or empty secret passes a null error body.
            response.body()?.sharedSecret?.takeIf { it.isNotEmpty() }?.let { sharedSecret ->
                AuthUtil.setUserData(context, "totp_shared_secret", sharedSecret)
                // The backup runs only after the secret has been stored.
                AuthUtil().backupTotp().onSuccess { onSuccess() }.onFailure(onEncryptionError)
            } ?: run {
                onFailedWithErrorBody(response.errorBody())
                onFetchDone()
            }
        }

        override fun onFailure(call: Call<SharedSecretResponse>, t: Throwable) {
            onFailedWithException(t)
            onFetchDone()
        }
    })
}
