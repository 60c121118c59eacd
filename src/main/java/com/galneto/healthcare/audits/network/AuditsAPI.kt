package com.galneto.healthcare.audits.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

internal interface AuditsAPI {
    /**
     * Wrapped in Response, so an HTTP error status does not throw.
     */
    @POST("/api/audits")
    suspend fun postAudits(@Body audits: List<AuditEncryptedPost>): Response<Unit>

    @POST("/api/audit_key")
    suspend fun getAuditKey(@Body supportedEncryption: SupportedEncryption): AuditKeyResponse
}
