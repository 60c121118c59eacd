/*
 * Uploads stored encrypted audits, page by page, to every base URL the repository returns. For
 * each URL it builds a service, reads a page, posts it, then deletes those audits locally,
 * repeating until a read comes back empty.
 */
package com.galneto.healthcare.audits.network

import com.galneto.healthcare.audits.domain.AuditEncrypted
import com.galneto.healthcare.audits.storage.AuditsRepository

internal class AuditsUploader(
    private val repository: AuditsRepository,
    private val auditsServiceFactory: AuditsServiceFactory,
    private val pageSize: Int
) {

    suspend fun upload() {
        repository.getBaseUrls().forEach {
            uploadToServer(it)
        }
    }

    private suspend fun uploadToServer(baseUrl: String) {
        val service = auditsServiceFactory.create(baseUrl)
        var audits = nextPage(repository, baseUrl)
        while (audits.isNotEmpty()) {
            service.post(audits)
            // Deletion runs only after post returns, so if post throws, the page stays stored and
            // the exception propagates out of upload.
            handlePostSuccess(audits)
            audits = nextPage(repository, baseUrl)
        }
    }

    private fun handlePostSuccess(audits: List<AuditEncrypted>) {
        repository.deleteAudits(audits.map { it.uuid })
    }

    private fun nextPage(
        repo: AuditsRepository,
        baseUrl: String
    ): List<AuditEncrypted> {
        return repo.getAudits(baseUrl, pageSize)
    }
}
