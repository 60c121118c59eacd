package com.galneto.healthcare.firebaseutil.config

/**
 * Public interface of the Firebase Remote Config based implementation of [ConfigValues].
 * Ensures runtime config values from Firebase Remote Config can be used with the [Config] class.
 *
 * @see Config
 * @param requireValidValueTypes Meaning of this param of crucial importance.
 * Ensures getters throw if a provided config value is not of correct type,
 * instead of 'just' returning `null` as described for the [getLong], [getDouble], [getString] and [getBoolean] functions.
 *
 * @param debugMode Optionally enables a settings override that allows for high frequencies of remote config updates.
 * Should ONLY be used during development!
 */
class FirebaseRemoteConfigValues(
    requireValidValueTypes: Boolean,
    debugMode: Boolean = false,
) : ConfigValues by FirebaseRemoteConfigValuesImpl(requireValidValueTypes, debugMode)
