/*
 * Stores one audit key per base URL in a private SharedPreferences file, with each value under the
 * base URL plus a fixed suffix: base URL "B" gives the keys "B|key_id", "B|key" and "B|timestamp".
 */
package com.galneto.healthcare.audits.storage

import android.content.Context
import com.galneto.healthcare.audits.domain.AuditKey
import com.galneto.healthcare.audits.domain.StoredAuditKey

/**
 * Keeps the audit key id, the key and the time it was fetched, per base URL.
 */
internal class SharedPreferencesAuditKeyStorage(context: Context) : AuditKeyStorage {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override fun getKey(baseUrl: String): StoredAuditKey? {
        // The key id and the key must both be present; if either is missing, no key is returned.
        val keyId = preferences.getString("$baseUrl$KEY_ID", null) ?: return null
        val key = preferences.getString("$baseUrl$KEY", null) ?: return null
        // A missing timestamp reads as 0.
        return StoredAuditKey(preferences.getLong("$baseUrl$TIMESTAMP", 0L), AuditKey(keyId, key))
    }

    override fun saveKey(baseUrl: String, auditKey: AuditKey) {
        // All three values go in one edit, and a later save for the same URL replaces them.
        preferences.edit()
            .putString("$baseUrl$KEY_ID", auditKey.keyId)
            .putString("$baseUrl$KEY", auditKey.key)
            .putLong("$baseUrl$TIMESTAMP", System.currentTimeMillis())
            .apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "audits_key_storage"
        const val KEY_ID = "|key_id"
        const val KEY = "|key"
        const val TIMESTAMP = "|timestamp"
    }
}
