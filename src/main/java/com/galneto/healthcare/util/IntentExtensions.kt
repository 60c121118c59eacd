/*
 * Reads and writes typed Intent extras. Enums travel as their ordinal, keyed by the enum class's
 * canonical name, so writer and reader must use the same T. Other helpers cast raw bundle values
 * or pass Parcelable reads to IntentCompat. Nullable getters return null when a value is absent or
 * fails to cast, while the require variants throw.
 */
package com.galneto.healthcare.util

import android.content.Intent
import android.os.Parcelable
import androidx.core.content.IntentCompat

// Stores the enum's ordinal under the enum class's canonical name.
inline fun <reified T : Enum<T>> Intent.putExtra(value: T): Intent {
    return putExtra(T::class.java.canonicalName!!, value.ordinal)
}

inline fun <reified T : Enum<T>> Intent.getEnumExtra(): T? {
    val ordinal = getIntExtra(T::class.java.canonicalName!!, -1)
    // A missing key reads as -1 and gives null, but an ordinal out of range throws instead:
    // ordinal 5 on a three-constant enum fails in get.
    return if (ordinal == -1) null else T::class.java.enumConstants?.get(ordinal)
}

inline fun <reified T : Enum<T>> Intent.requireEnumExtra(): T {
    return getEnumExtra<T>() ?: error("Intent does not contain enum extra of type ${T::class.java.canonicalName}")
}

inline fun <reified T> Intent.getOrNull(key: String): T? {
    return extras?.let { bundle -> runCatching { bundle[key] as T }.getOrNull() }
}

inline fun <reified T> Intent.require(key: String): T {
    val result = extras?.let { extra -> runCatching { extra[key] as T }.getOrNull() }

    // Throws IllegalArgumentException if there are no extras, the key is absent or null, or the
    // cast failed.
    return requireNotNull(result)
}

inline fun <reified T : Parcelable> Intent.getParcelableExtraCompat(name: String?): T? =
    IntentCompat.getParcelableExtra(this, name, T::class.java)

inline fun <reified T : Parcelable> Intent.getParcelableArrayExtraCompat(name: String): Array<out T>? =
    IntentCompat.getParcelableArrayExtra(this, name, T::class.java) as? Array<T>

inline fun <reified T : Parcelable> Intent.getParcelableArrayListExtraCompat(name: String): ArrayList<T>? =
    IntentCompat.getParcelableArrayListExtra(this, name, T::class.java)
