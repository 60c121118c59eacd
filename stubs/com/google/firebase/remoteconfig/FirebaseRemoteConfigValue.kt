// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue (firebase-config is not served):
// a string value with its source, read as the type asked for.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigValue internal constructor(
    private val value: String,
    val source: Int,
) {
    fun asString(): String = value

    fun asLong(): Long = value.trim().toLongOrNull()
        ?: throw IllegalArgumentException("[Value: $value] cannot be converted to a long.")

    fun asDouble(): Double = value.trim().toDoubleOrNull()
        ?: throw IllegalArgumentException("[Value: $value] cannot be converted to a double.")

    fun asBoolean(): Boolean = when (value.trim().lowercase()) {
        "true" -> true
        "false" -> false
        else -> throw IllegalArgumentException("[Value: $value] cannot be converted to a boolean.")
    }

    override fun toString(): String = value
}
