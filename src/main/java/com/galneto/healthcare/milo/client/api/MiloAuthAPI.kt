/*
 * Declares the OAuth2 endpoints for code exchange, app token, device code and device token
 * requests. Only the code exchange is a suspending call returning the raw Response; the others
 * return Call objects that the caller must execute or enqueue.
 */
package com.galneto.healthcare.milo.client.api

import com.galneto.healthcare.milo.client.model.auth.AuthRequest
import com.galneto.healthcare.milo.client.model.auth.MiloAppToken
import com.galneto.healthcare.milo.client.model.auth.MiloDeviceToken
import com.galneto.healthcare.milo.client.model.auth.TokenResponse
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface MiloAuthAPI {

    /**
     * The body is form-encoded; when codeVerifier is null, Retrofit leaves that field out.
     */
    @FormUrlEncoded
    @POST("/oauth2/token2")
    suspend fun getTokenResponse(
        @Header(AUTHORIZATION_HEADER) authorization: String,
        @Field("grant_type") grantType: String,
        @Field("code") code: String,
        @Field("redirect_uri") redirectUri: String,
        @Field("code_verifier") codeVerifier: String?,
    ): Response<TokenResponse>

    @POST("/oauth2/app_token")
    fun getAppToken(
        @Query("client_id") clientId: String,
        @Header("Authorization") authHeader: String
    ): Call<MiloAppToken>

    @POST("/oauth2/device/code")
    fun getAuthRequest(@Query("client_id") clientId: String, @Query("device_description") deviceDescription: String): Call<AuthRequest>

    /**
     * The client secret and device code go in the query string, not the body.
     */
    @POST("/oauth2/token")
    fun getDeviceToken(
        @Query("client_id") clientId: String,
        @Query("client_secret") clientSecret: String,
        @Query("code") deviceCode: String
    ): Call<MiloDeviceToken>

    companion object {
        const val AUTHORIZATION_HEADER = "Authorization"
    }
}
