/*
 * Pairs an audit's uuid with its encrypted payload, base URL and key id.
 */
package com.galneto.healthcare.audits.domain

data class AuditEncrypted (
    val uuid: String,
    val baseUrl: String,
    val encryptedAudit: String,
    val auditKeyId: String
)
