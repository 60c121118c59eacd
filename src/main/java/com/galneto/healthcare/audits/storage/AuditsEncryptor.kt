/*
 * Serializes an Audit to JSON with the shared Moshi setup, then encrypts that JSON with the public
 * key given at construction. A JOSEException from encryption reaches the caller.
 */
package com.galneto.healthcare.audits.storage

import com.galneto.healthcare.audits.domain.Audit
import com.galneto.healthcare.audits.utils.AuditsMoshiConfig
import com.galneto.healthcare.audits.utils.JWEEncryptor
import com.nimbusds.jose.JOSEException

internal class AuditsEncryptor(publicKey: String) {

    private val auditEncryptor = JWEEncryptor(publicKey)

    @Throws(JOSEException::class)
    fun encrypt(audit: Audit): String {
        val auditJson = AuditsMoshiConfig.moshi
            .adapter(Audit::class.java)
            .toJson(audit)
        return auditEncryptor.encrypt(auditJson)
    }
}
