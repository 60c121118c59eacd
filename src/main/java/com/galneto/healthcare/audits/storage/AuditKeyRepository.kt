/*
 * Supplies the audit encryption key for a base URL as a flow that prefers the cached copy and
 * refreshes it from the network at most once per day. A stored key is emitted first. The service
 * is called only when no key is stored or the stored one is not from today, and the fetched key is
 * saved before it is emitted. IOExceptions are retried only while nothing is cached, and are
 * swallowed otherwise.
 */
package com.galneto.healthcare.audits.storage

import com.galneto.healthcare.audits.domain.AuditKey
import com.galneto.healthcare.audits.network.AuditsServiceFactory
import com.galneto.healthcare.audits.utils.AndroidDateUtils
import com.galneto.healthcare.audits.utils.DateComparator
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen

internal class AuditKeyRepository(
    private val auditKeyStorage: AuditKeyStorage,
    private val auditsServiceFactory: AuditsServiceFactory,
    private val dateComparator: DateComparator = AndroidDateUtils,
) {

    suspend fun getKey(baseUrl: String): Flow<AuditKey> {
        return flow {
            val storedAuditKey = auditKeyStorage.getKey(baseUrl)

            if (storedAuditKey != null) {
                emit(storedAuditKey.auditKey)
            }
            // A key stored today ends the flow after one emission, while an older key is emitted
            // and then followed by the refreshed one, so collectors may receive two keys.
            if (storedAuditKey != null && dateComparator.isToday(storedAuditKey.timestamp)) return@flow

            val service = auditsServiceFactory.create(baseUrl)
            val key = service.getKey()
            auditKeyStorage.saveKey(baseUrl, key)
            emit(key)
        }.retryWhen { cause, attempt ->
            val hasPublicKey = auditKeyStorage.getKey(baseUrl) != null
            // Attempt starts at 0, so retries wait 0, 1000, 2000 ms and so on, with no cap while
            // no key is stored.
            delay(1000 * attempt)
            !hasPublicKey && cause is IOException
        }.catch { exception ->
            if (exception is IOException) {
                // don't propagate this
            } else {
                throw exception
            }
        }
    }
}
