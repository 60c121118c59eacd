/*
 * Requests the required permissions through an activity result registry and publishes the outcome
 * on a shared flow. checkPermissions registers a launcher and launches it immediately with every
 * required permission string. Its callback then emits a single event.
 */
package com.galneto.healthcare.util.permissions

import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class PermissionManager(
    private val requiredPermissions: List<Permission> = mutableListOf(),
    private val registry: ActivityResultRegistry,
) {
    /**
     * Replay of 1 lets a collector that subscribes after the result still receive the latest
     * event.
     */
    private val _mutableSharedFlow = MutableSharedFlow<PermissionEvent>(1)
    val state: SharedFlow<PermissionEvent> = _mutableSharedFlow

    fun checkPermissions() {
        val result =
            registry.register(
                "PermissionManager",
                ActivityResultContracts.RequestMultiplePermissions(),
            ) { permissionGrantResults ->
                val hasAnyDeniedPermission = permissionGrantResults.values.any { !it }

                // An empty result skips this branch and emits GrantedPermissions with an empty
                // list.
                if (permissionGrantResults.isNotEmpty() && hasAnyDeniedPermission) {
                    _mutableSharedFlow.tryEmit(PermissionEvent.RationaleDialog)
                } else {
                    // Permission.from throws if the result contains a string other than the two it
                    // knows.
                    val allPermissions = permissionGrantResults.entries.map { Permission.from(it.key) }
                    val event = PermissionEvent.GrantedPermissions(allPermissions)
                    _mutableSharedFlow.tryEmit(event)
                }
            }

        // Flattens each object's strings, so Storage plus Record launch with READ_EXTERNAL_STORAGE
        // and RECORD_AUDIO.
        result.launch(requiredPermissions.flatMap { it.permissions.toList() }.toTypedArray())
    }
}
