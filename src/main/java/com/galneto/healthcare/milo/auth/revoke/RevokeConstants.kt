package com.galneto.healthcare.milo.auth.revoke

/**
 * Shared with the listening apps; any change must be made in all of them at once.
 */
internal const val DEVICE_ACCESS_REVOKED_ACTION = "com.galneto.healthcare.milo.DEVICE_ACCESS_REVOKED"

/** Class names of the services and receivers that listen for the revoke announcement */
internal const val ANNOUNCE_SERVICE_CLASS_NAME =
    "com.galneto.healthcare.milo.auth.services.AccessRevokedService"
/**
 * These are matched by exact class name in other packages; renaming a listener class breaks
 * discovery.
 */
internal const val ANNOUNCE_RECEIVER_CLASS_NAME =
    "com.galneto.healthcare.milo.auth.receivers.AccessRevokedBroadcastReceiver"
