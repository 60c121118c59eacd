package com.galneto.healthcare.firebaseutil.config

/**
 * Ensures validity of a default [Map] of key-value pairs.
 * Validity of the values is determined by their type, which needs to be one of String, Long, Double or Boolean.
 *
 * @receiver the default config map to be validated
 * @return the same [Map] instance => is useful for inline declaration. If not valid, throws [IllegalArgumentException]
 */
fun Map<String, Any>.requireValid(): Map<String, Any> = apply {
    for ((key, value) in this) {
        // Int and Float are rejected. Defaults must be written as 5L or 1.0 to match the typed
        // getters.
        require(value is Long || value is Double || value is String || value is Boolean) {
            "Value $value for key $key is of unsupported type ${value::class}"
        }
    }
}
