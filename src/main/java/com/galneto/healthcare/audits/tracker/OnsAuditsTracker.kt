/*
 * Records audit events by encrypting each one with an audit key from a key repository, storing the
 * ciphertext in a local repository and scheduling a background upload through WorkManager. On
 * construction a coroutine collects keys for baseUrl and installs a matching encryptor. Until the
 * first key arrives, logEvent records nothing. Each accepted event gets a fresh UUID that is
 * returned at once, while encryption, saving and scheduling happen later on the IO scope.
 */
package com.galneto.healthcare.audits.tracker

import android.app.Application
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.galneto.healthcare.audits.domain.Action
import com.galneto.healthcare.audits.domain.Audit
import com.galneto.healthcare.audits.domain.AuditEncrypted
import com.galneto.healthcare.audits.domain.AuditKey
import com.galneto.healthcare.audits.domain.Type
import com.galneto.healthcare.audits.network.AuditsRetrofitServiceFactory
import com.galneto.healthcare.audits.network.UploaderWorker
import com.galneto.healthcare.audits.storage.AuditKeyRepository
import com.galneto.healthcare.audits.storage.AuditsEncryptor
import com.galneto.healthcare.audits.storage.AuditsRepository
import com.galneto.healthcare.audits.storage.SharedPreferencesAuditKeyStorage
import com.galneto.healthcare.audits.utils.AuditsRepositoryFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

class OnsAuditsTracker(
    private val application: Application,
    private val baseUrl: String,
    internal val userInterface: String,
    private val batchSize: Int,
    private val reportIntervalInSeconds: Int,
    private val loggingEnabled: Boolean
) : AuditsTracker {
    private val repository = AuditsRepositoryFactory.create(application)
    private val keyRepository = AuditKeyRepository(SharedPreferencesAuditKeyStorage(application),
        AuditsRetrofitServiceFactory(userInterface, loggingEnabled))
    /**
     * Key collection and all per-event work run on this IO-dispatched scope, so neither
     * construction nor logEvent blocks the caller.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)

    /**
     * Read only once encryptor is non-null, and both are set in the same locked block, so this
     * lateinit is always initialized whenever it is read.
     */
    private lateinit var auditKey: AuditKey
    private var encryptor: AuditsEncryptor? = null

    init {
        // If getKey or collect throws, the error is logged and collection ends, so no later key is
        // received and the tracker keeps its last key or, if none arrived, stays inactive.
        ioScope.launch {
            try {
                keyRepository.getKey(baseUrl).collect {
                    // auditKey and encryptor change together under the lock, so logEvent always
                    // takes a key together with its own encryptor.
                    synchronized(this@OnsAuditsTracker) {
                        auditKey = it
                        encryptor = AuditsEncryptor(auditKey.key)
                    }
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    // Returns null while no audit key has been received yet.
    override fun logEvent(name: String,
                          action: Action,
                          title: String,
                          description: String?,
                          type: Type,
                          params: Map<String, String>?,
                          references: Map<String, List<Long>>?,
                          internalReferences: Map<String, List<Long>>?,
                          accessToken: String,
                          parentUuid: String?,
                          system: Boolean): String? {
        // The encryptor and key are copied out as a pair under the lock, and the launched
        // coroutine uses those copies, so a new key arriving meanwhile can't pair one key's
        // encryptor with another key's keyId.
        return synchronized(this) { encryptor?.let { it to auditKey } }?.let { (encryptor, auditKey) ->
            val auditUuid = UUID.randomUUID().toString()
            ioScope.launch {
                val audit = Audit(
                    auditUuid, title, name, description, accessToken, userInterface, action,
                    params, references, internalReferences, Date(), type, parentUuid, system
                )
                // An encryption failure is only logged: the audit isn't saved and no upload is
                // scheduled, although its UUID has already been returned to the caller.
                runCatching {
                    encryptor.encrypt(audit)
                }.onSuccess {
                    saveAudit(audit.uuid, it, auditKey.keyId)
                    scheduleUpload()
                }.onFailure {
                    Timber.e(it)
                }
            }
            auditUuid
        }
    }

    internal fun saveAudit(uuid: String, encryptedAudit: String, keyId: String) {
        // The stored record carries baseUrl and the keyId that encrypted it, tying the ciphertext
        // to its endpoint and key.
        repository.saveAudit(AuditEncrypted(uuid, baseUrl, encryptedAudit, keyId))
    }

    internal fun scheduleUpload() {
        // The worker runs only on a connected network and no sooner than the delay, e.g. 30 means
        // at least 30 seconds after enqueueing. Batch size, user agent and logging flag travel as
        // its input data.
        val uploadWorkRequest =
            OneTimeWorkRequestBuilder<UploaderWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInputData(Data.Builder()
                    .putInt(UploaderWorker.BATCH_SIZE, batchSize)
                    .putString(UploaderWorker.USER_AGENT, userInterface)
                    .putBoolean(UploaderWorker.LOGGING_ENABLED, loggingEnabled)
                    .build()
                )
                .setInitialDelay(reportIntervalInSeconds.toLong(), TimeUnit.SECONDS)
                .build()

        // With KEEP, this request is dropped while unfinished work named upload_audits exists, so
        // later events neither postpone nor duplicate the pending upload.
        WorkManager.getInstance(application)
            .beginUniqueWork(UPLOAD_WORK_NAME, ExistingWorkPolicy.KEEP, uploadWorkRequest)
            .enqueue()
    }

    private companion object {
        const val UPLOAD_WORK_NAME = "upload_audits"
    }
}
