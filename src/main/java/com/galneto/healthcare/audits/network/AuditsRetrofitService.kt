/*
 * Adapts the Retrofit API to AuditsService by converting domain audits into wire posts on upload
 * and turning the wire key reply into an AuditKey on fetch.
 */
package com.galneto.healthcare.audits.network

import com.galneto.healthcare.audits.domain.AuditEncrypted
import com.galneto.healthcare.audits.domain.AuditKey

internal class AuditsRetrofitService(private val auditsAPI: AuditsAPI) : AuditsService {
    override suspend fun post(audits: List<AuditEncrypted>) {
        auditsAPI.postAudits(audits.map(AuditEncrypted::toPost))
    }

    override suspend fun getKey(): AuditKey {
        // Always requests the JWE_METHOD encryption; no other value is offered.
        val response = auditsAPI.getAuditKey(SupportedEncryption.JWE_METHOD)
        return AuditKey(response.keyId, response.key)
    }
}

internal fun AuditEncrypted.toPost(): AuditEncryptedPost = AuditEncryptedPost(auditKeyId, encryptedAudit)
