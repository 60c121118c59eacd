/*
 * Keeps one code verifier string in the given SharedPreferences under a fixed key. Saving
 * overwrites any earlier value, and get returns null when nothing is stored or after clear.
 */
package com.galneto.healthcare.milo.auth.helpers

import android.content.SharedPreferences

class VerificationCodeRepository(private val sharedPreferences: SharedPreferences) {

    companion object {
        private const val CODE_VERIFIER_KEY = "codeVerifier"
    }

    fun saveCodeVerifier(codeVerifier: String) {
        val edit = sharedPreferences.edit()
        edit.putString(CODE_VERIFIER_KEY, codeVerifier)
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following get already sees the new value.
        edit.apply()
    }

    fun getCodeVerifier(): String? {
        return sharedPreferences.getString(CODE_VERIFIER_KEY, null)
    }

    fun clearCodeVerifier() {
        val edit = sharedPreferences.edit()
        edit.remove(CODE_VERIFIER_KEY)
        edit.apply()
    }
}
