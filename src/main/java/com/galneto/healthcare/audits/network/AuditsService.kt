/*
 * Suspending contract for uploading encrypted audit batches and fetching an audit key from the
 * server.
 */
package com.galneto.healthcare.audits.network

import com.galneto.healthcare.audits.domain.AuditEncrypted
import com.galneto.healthcare.audits.domain.AuditKey

public interface AuditsService {
    suspend fun post(audits: List<AuditEncrypted>)
    suspend fun getKey(): AuditKey
}
