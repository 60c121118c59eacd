/*
 * Retrofit POST endpoints: uploading encrypted audit batches, and fetching an audit key by sending
 * supported encryption.
 */
package com.galneto.healthcare.audits.network

import retrofit2.http.Body
import retrofit2.http.POST

internal interface AuditsAPI {
    @POST("/api/audits")
    suspend fun postAudits(@Body audits: List<AuditEncryptedPost>)

    @POST("/api/audit_key")
    suspend fun getAuditKey(@Body supportedEncryption: SupportedEncryption): AuditKeyResponse
}
