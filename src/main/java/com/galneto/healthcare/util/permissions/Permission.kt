/*
 * Groups Android permission strings into typed objects, each holding the strings it requests. The
 * companion's from maps a single string back to its object.
 */
package com.galneto.healthcare.util.permissions

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO

sealed class Permission(
    val permissions: Array<String>,
) {
    object Storage : Permission(arrayOf(READ_EXTERNAL_STORAGE))
    object Record : Permission(arrayOf(RECORD_AUDIO))

    companion object {
        /**
         * Only the two known strings resolve; any other string throws IllegalArgumentException.
         */
        fun from(permission: String): Permission =
            when (permission) {
                READ_EXTERNAL_STORAGE -> Storage
                RECORD_AUDIO -> Record
                else -> throw IllegalArgumentException("Unknown permission: $permission")
            }
    }
}
