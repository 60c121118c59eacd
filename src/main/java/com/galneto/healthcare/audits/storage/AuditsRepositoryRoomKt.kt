@file:JvmName("AuditsRepositoryRoomKt")

package com.galneto.healthcare.audits.storage

import com.galneto.healthcare.audits.domain.AuditEncrypted

/**
 * Field-for-field copy; the payload stays encrypted here.
 */
internal fun AuditEntity.toAuditEncrypted(): AuditEncrypted {
    return AuditEncrypted(uuid, baseUrl, encryptedAudit, auditKeyId)
}
