/*
 * Room table row for one queued audit, keyed by uuid, holding its encrypted payload and key id.
 */
package com.galneto.healthcare.audits.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "audit_table",
)
internal data class AuditEntity(@PrimaryKey val uuid: String, val baseUrl: String, val encryptedAudit: String, val auditKeyId: String)
