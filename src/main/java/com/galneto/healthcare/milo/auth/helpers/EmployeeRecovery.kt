/*
 * Rebuilds a locally backed-up Employee from an encrypted preferences file, and schedules a
 * background fetch when no stored name is found. The master key is resolved once for each
 * instance, and the preferences are opened lazily on the first read.
 */
package com.galneto.healthcare.milo.auth.helpers

import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.sync.EmployeeFetchWorker
import com.galneto.healthcare.milo.client.model.Employee
import com.galneto.healthcare.milo.client.model.NameFields

internal class EmployeeRecovery {
    /**
     * This is null when key creation fails, and the failure surfaces as an IllegalStateException
     * when backupFile is first used.
     */
    private val masterKeyAlias = runCatching {
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    }.getOrNull()

    private val backupFile: SharedPreferences by lazy {
        EncryptedSharedPreferences.create(
            "milo",
            checkNotNull(masterKeyAlias) { "Failed to init master key for backup" },
            MiloAuthBaseApplication.instance,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }


    fun employeeFromPreference(): Employee? {
        val employeeName = backupFile.getString("auth_employee_name", "…")
        // A missing name schedules a fetch, but the method still returns an Employee built from
        // defaults, such as id 0.
        if (employeeName == "…") {
            EmployeeFetchWorker.enqueueEmployeeFetchWork(MiloAuthBaseApplication.instance)
        }
        return Employee(
            name = backupFile.getString("auth_employee_name", "..."),
            nameFields = NameFields(),
            externalId = backupFile.getLong("auth_employee_id", 0),
            dateOfBirth = null,
            photoUrl = backupFile.getString("auth_employee_photo", ""),
            userUUID = null,
            customerCode = null
        )
    }
}
