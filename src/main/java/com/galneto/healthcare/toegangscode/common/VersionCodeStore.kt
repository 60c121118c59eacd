/*
 * Saves a version code in private shared preferences and reads it back. saveVersionCode always
 * writes, while saveVersionCodeIfNotSet writes only the first time.
 */
package com.galneto.healthcare.toegangscode.common

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences

import androidx.core.content.edit

/**
 * Stores the app version code. It is used to differentiate between fresh installs and updates.
 */

class VersionCodeStore(context: Context) {

    private val preferences: SharedPreferences =
            context.getSharedPreferences(PREFERENCES_NAME_VERSION_CODE, MODE_PRIVATE)

    fun saveVersionCode() {
        preferences.edit {
            putInt(PREF_VERSION_CODE, 11000)
        }
    }

    /**
     * Returns 0 when nothing has been saved yet.
     */
    fun getStoredVersion() : Int = preferences.getInt(PREF_VERSION_CODE, 0)

    /**
     * A value that is already stored is kept, not overwritten.
     */
    fun saveVersionCodeIfNotSet() {
        if(!preferences.contains(PREF_VERSION_CODE)) {
            saveVersionCode()
        }
    }

    companion object {
        private const val PREFERENCES_NAME_VERSION_CODE = "PREFERENCES_VERSION_CODE"
        private const val PREF_VERSION_CODE = "VERSION_CODE"
    }
}
