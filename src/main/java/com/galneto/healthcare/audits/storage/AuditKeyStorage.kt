/*
 * Caches one audit key per base URL, and getKey returns null when nothing is stored.
 */
package com.galneto.healthcare.audits.storage

import com.galneto.healthcare.audits.domain.AuditKey
import com.galneto.healthcare.audits.domain.StoredAuditKey

internal interface AuditKeyStorage {
    fun getKey(baseUrl: String): StoredAuditKey?
    fun saveKey(baseUrl: String, auditKey: AuditKey)
}
