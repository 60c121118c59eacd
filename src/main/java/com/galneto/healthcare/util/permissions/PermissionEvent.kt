/*
 * Outcomes PermissionManager emits: the granted permissions, or a request to show a rationale.
 */
package com.galneto.healthcare.util.permissions

sealed class PermissionEvent {
    data class GrantedPermissions(
        val permissions: List<Permission>,
    ) : PermissionEvent()

    object RationaleDialog : PermissionEvent()
}
