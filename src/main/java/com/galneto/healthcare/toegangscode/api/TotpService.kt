/*
 * Retrofit interface that posts a string body and returns an enqueueable shared-secret call.
 */
package com.galneto.healthcare.toegangscode.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface TotpService {
    @POST("/api/totp/secret")
    fun getSharedSecret(@Body body: String): Call<SharedSecretResponse>
}
