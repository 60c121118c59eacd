@file:JvmName("AuditsRetrofitServiceKt")

package com.galneto.healthcare.audits.network

import com.galneto.healthcare.audits.domain.AuditEncrypted

/**
 * Copies the key id and ciphertext straight into the wire form.
 */
internal fun AuditEncrypted.toPost(): AuditEncryptedPost = AuditEncryptedPost(auditKeyId, encryptedAudit)
