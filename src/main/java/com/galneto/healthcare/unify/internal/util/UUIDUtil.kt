/*
 * Builds deterministic name-based UUIDs: an activity from its class's toString, a fragment from
 * its class plus its host activity's UUID, and any other object from its toString. uuidOf hashes
 * the list of each argument's UUID, so the same inputs in the same order always give the same
 * UUID.
 */
package com.galneto.healthcare.unify.internal.util

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import java.util.UUID

internal fun ComponentActivity.getUuid(): UUID =
    UUID.nameUUIDFromBytes(javaClass.toString().toByteArray())

internal fun Fragment.getUuid(): UUID {
    // requireActivity throws if the fragment is not attached.
    return uuidOf(javaClass, requireActivity())
}

internal fun Any.getUuid(): UUID {
    return when (this) {
        is ComponentActivity -> getUuid()
        is Fragment -> getUuid()
        else -> UUID.nameUUIDFromBytes(toString().toByteArray())
    }
}

internal fun uuidOf(vararg objects: Any): UUID =
    UUID.nameUUIDFromBytes(objects.map { it.getUuid() }.toString().toByteArray())
