package com.galneto.healthcare.milo.auth.revoke.api

import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Used on a Retrofit without converters, so the call returns Unit; a non-2xx answer throws
 * HttpException. Retrofit leaves out null parameters.
 */
interface MiloAuthRevokeAPI {

    /**
     * Tells the Milo server that this device revoked its access locally.
     */
    @POST("/oauth2/revoke_local")
    suspend fun announceLocalRevoke(
        @Query("client_id") clientId: String?,
        @Query("client_secret") clientSecret: String?,
        @Query("code") code: String?,
        @Query("reason") reason: String?
    )
}
