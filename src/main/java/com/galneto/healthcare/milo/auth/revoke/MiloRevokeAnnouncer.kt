package com.galneto.healthcare.milo.auth.revoke

import android.content.Context
import android.content.Intent
import android.os.Build
import com.galneto.healthcare.milo.util.findMiloAuthReceiversByClassName
import com.galneto.healthcare.milo.util.findMiloAuthServicesByClassName
import com.galneto.healthcare.milo.util.startForegroundServiceEach

/**
 * Static functions for use in communication between Milo Auth and Milo Apps.
 */

/** Inform all services within the project that the device access was revoked */
fun Context.announceRevokeToApps(filterSamePackage: Boolean = false) = with(this.applicationContext) {
    // Always sent first, on every Android version. FLAG_INCLUDE_STOPPED_PACKAGES also reaches apps
    // that were force-stopped or never launched.
    sendGlobalBroadcast()
    // From Android 12 (S), starting foreground services from the background is restricted, so
    // listeners are reached through explicit broadcasts instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        startAccessRevokedServices(filterSamePackage)
    } else {
        sendAccessRevokedBroadcast(filterSamePackage)
    }
}

/** Sends a receiver that will awaken any receiver that works in the background (is not
 * cancelled). This can be posted from any receiver and will awaken all listening in
 * background services between apps.
 * */
private fun Context.sendGlobalBroadcast() {
    sendBroadcast(
        Intent().setAction(DEVICE_ACCESS_REVOKED_ACTION).setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
    )
}

/** Starts accessible listening services once per package - even if both apps use Milo Auth!
 *  we don't want to run the action twice if they in the same project! */
private fun Context.startAccessRevokedServices(filterSamePackage: Boolean) {
    findMiloAuthServicesByClassName(
        ANNOUNCE_SERVICE_CLASS_NAME,
        filterSamePackage = filterSamePackage
    ).startForegroundServiceEach(this) { setAction(DEVICE_ACCESS_REVOKED_ACTION) }
}

/** Sends accessible listening receivers once per package - even if both apps use Milo Auth! */
private fun Context.sendAccessRevokedBroadcast(filterSamePackage: Boolean) {
    findMiloAuthReceiversByClassName(
        ANNOUNCE_RECEIVER_CLASS_NAME,
        filterSamePackage = filterSamePackage
    ).forEach {
        // The intent has an explicit component and no action, so only that receiver gets it.
        Intent()
            .setComponent(it)
            .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            .also { intent -> sendBroadcast(intent) }
    }
}
