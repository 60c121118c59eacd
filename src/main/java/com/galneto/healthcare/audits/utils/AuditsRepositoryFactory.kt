/*
 * Builds an AuditsRepository by getting the AuditsDatabase instance for the given context and
 * passing its DAO to the Room-backed repository's getInstance.
 */
package com.galneto.healthcare.audits.utils

import android.content.Context

import com.galneto.healthcare.audits.storage.AuditsDatabase
import com.galneto.healthcare.audits.storage.AuditsRepository
import com.galneto.healthcare.audits.storage.AuditsRepositoryRoom

internal object AuditsRepositoryFactory {
    fun create(context: Context): AuditsRepository {
        val database = AuditsDatabase.getInstance(context)
        return AuditsRepositoryRoom.getInstance(database.auditsDao)
    }
}
