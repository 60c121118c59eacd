/*
 * Supplies config values from Firebase Remote Config, and returns only values whose source is the
 * remote server. Construction applies settings asynchronously and starts a fetch-and-activate once
 * they succeed. Getters may return null until fetched values have been activated. Setup and fetch
 * failures are only logged and never reach callers.
 */
package com.galneto.healthcare.firebaseutil.config

import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.google.firebase.remoteconfig.get
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings

import java.io.IOException

import timber.log.Timber

internal class FirebaseRemoteConfigValuesImpl(
    private val requireValidValueTypes: Boolean,
    private val debugMode: Boolean = false,
    private val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig,
) : ConfigValues {
    init {
        remoteConfig.setConfigSettingsAsync(
            remoteConfigSettings {
                // In debug mode, a zero minimum fetch interval lets every fetch reach the server.
                // Otherwise the SDK's default interval applies.
                if (debugMode) minimumFetchIntervalInSeconds = 0
            },
        )
            .addOnSuccessListener {
                Timber.d("Configuration of Remote Config succeeded")
                // Fetching starts only after the settings are applied, so the debug interval
                // already governs it.
                fetchAndActivateConfigAsync()
            }
            .addOnFailureListener {
                Timber.e(it, "Firebase Remote Config setup failed")
            }
    }

    private fun fetchAndActivateConfigAsync() {
        remoteConfig.fetchAndActivate()
            .addOnSuccessListener {
                Timber.d("Firebase Remote Config updated: $it")
            }
            .addOnFailureListener {
                // IOExceptions are logged at debug level and all other failures at error level.
                if (it is IOException) Timber.d(it, "Firebase Remote Config update failed")
                else Timber.e(it)
            }
    }

    override fun getLong(key: String) = takeValueIfFromRemote(key, FirebaseRemoteConfigValue::asLong)
    override fun getDouble(key: String) = takeValueIfFromRemote(key, FirebaseRemoteConfigValue::asDouble)
    override fun getString(key: String) = takeValueIfFromRemote(key, FirebaseRemoteConfigValue::asString)
    override fun getBoolean(key: String) = takeValueIfFromRemote(key, FirebaseRemoteConfigValue::asBoolean)

    private fun <T: Any> takeValueIfFromRemote(key: String, transform: (FirebaseRemoteConfigValue) -> T): T? =
        remoteConfig[key]
            .takeIf { it.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE }
            ?.let {
                // With strict typing, a conversion exception from transform reaches the caller.
                // Otherwise runCatching turns it into null.
                if (requireValidValueTypes) {
                    transform(it)
                } else {
                    runCatching { transform(it) }.getOrNull()
                }
            }
}
