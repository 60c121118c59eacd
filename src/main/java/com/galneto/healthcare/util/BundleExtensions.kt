package com.galneto.healthcare.util

import android.os.Bundle
import androidx.core.os.bundleOf

/**
 * Puts an enum into this [Bundle] for loading via [Bundle.getEnum].
 */
inline fun <reified T : Enum<T>> Bundle.putEnum(value: T) = apply {
    // The key is the enum's canonical name, so a bundle holds one value per enum type. Storing the
    // ordinal means reordering constants changes what a saved bundle reads back.
    putInt(T::class.java.canonicalName!!, value.ordinal)
}

/**
 * Gets an enum from this [Bundle] if it has been set through [Bundle.putEnum]. To get an enum that is always
 * assumed to be in the bundle, use [Bundle.requireEnum]
 */
inline fun <reified T : Enum<T>> Bundle.getEnum(): T? {
    val key: String = T::class.java.canonicalName!!
    // -1 marks absence because ordinals are never negative. For example, a stored value of 2
    // yields the third constant.
    return getInt(key, -1).takeIf { it != -1 }?.let { T::class.java.enumConstants?.get(it) }
}

/**
 * Gets an enum from this [Bundle] if it has been set through [Bundle.putEnum] and throws an exception
 * if the enum is not available. If the enum is optionally there, use [Bundle.getEnum] instead.
 */
inline fun <reified T : Enum<T>> Bundle.requireEnum(): T {
    val key: String = T::class.java.canonicalName!!
    val enumIntVal = getInt(key, -1).takeIf { it != -1 }
    return enumIntVal?.let { T::class.java.enumConstants?.get(it) }
        ?: throw IllegalStateException("Bundle does not contain enum of type ${T::class.java.canonicalName}")
}

fun Bundle.containsAll(vararg keys: String): Boolean = keys.all { containsKey(it) }

/**
 * A null value removes every listed key instead of storing null. Otherwise every key gets the same
 * value.
 */
operator fun <T> Bundle.set(key: Array<String>, value: T): Unit = if (value == null) {
    key.forEach { remove(it) }
} else {
    val bundleValue = key.map { key -> key to value }.toTypedArray()
    putAll(bundleOf(*bundleValue))
}

fun <T> Bundle.put(key: String, value: T): Bundle = apply { set(arrayOf(key), value) }

/**
 * A missing key, a stored null or a value of another type all give null.
 */
inline fun <reified T> Bundle.getOrNull(key: String): T? = runCatching { get(key) as T }
    .getOrNull()

inline fun <reified T> Bundle.require(key: String): T = requireNotNull(getOrNull(key)) {
    "Required value was null."
}
