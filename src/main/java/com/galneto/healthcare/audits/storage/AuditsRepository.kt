/*
 * Storage contract for encrypted audits, grouped by base URL, read in limited batches and deleted
 * by uuid.
 */
package com.galneto.healthcare.audits.storage

import com.galneto.healthcare.audits.domain.AuditEncrypted

internal interface AuditsRepository {

    fun getBaseUrls(): Set<String>

    fun saveAudit(audit: AuditEncrypted)

    fun getAudits(baseUrl: String, limit: Int): List<AuditEncrypted>

    fun deleteAudits(uuids: List<String>)
}
