/*
 * Implements audit storage on the Room DAO, mapping between AuditEntity rows and AuditEncrypted
 * values field by field, behind a process-wide single instance.
 */
package com.galneto.healthcare.audits.storage

import com.galneto.healthcare.audits.domain.AuditEncrypted

internal class AuditsRepositoryRoom private constructor(private val auditsDao: AuditsDao) : AuditsRepository {

    override fun getBaseUrls(): Set<String> {
        // The query already applies DISTINCT, so toSet changes only the type.
        return auditsDao.getBaseUrls().toSet()
    }

    override fun saveAudit(audit: AuditEncrypted) {
        auditsDao.insert(AuditEntity(audit.uuid, audit.baseUrl, audit.encryptedAudit, audit.auditKeyId))
    }

    override fun getAudits(baseUrl: String, limit: Int): List<AuditEncrypted> {
        return auditsDao.getLimited(baseUrl, limit).map { it.toAuditEncrypted() }
    }

    override fun deleteAudits(uuids: List<String>) {
        auditsDao.deleteAudits(uuids)
    }

    companion object {

        @Volatile
        private var instance: AuditsRepository? = null

        /**
         * The DAO passed on the first call creates the shared instance, and later calls return
         * that instance and ignore their argument.
         */
        fun getInstance(auditsDao: AuditsDao): AuditsRepository {
            return instance ?: synchronized(this) {
                instance ?: AuditsRepositoryRoom(auditsDao).also {
                    instance = it
                }
            }
        }
    }
}

/**
 * Copies uuid, baseUrl, encryptedAudit and auditKeyId in the same order that saveAudit writes
 * them.
 */
internal fun AuditEntity.toAuditEncrypted(): AuditEncrypted {
    return AuditEncrypted(uuid, baseUrl, encryptedAudit, auditKeyId)
}
