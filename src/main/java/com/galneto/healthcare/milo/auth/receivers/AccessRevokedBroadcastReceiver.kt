package com.galneto.healthcare.milo.auth.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galneto.healthcare.milo.auth.helpers.RevokeAccessWorker

/**
 * Receives the revoke announcement of another Milo app (Android 12 and later, where the
 * AccessRevokedService cannot be started from the background) and cleans this app's data.
 * The announcement targets this class by name and carries no action.
 */
class AccessRevokedBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        RevokeAccessWorker.revokeAccess(context)
    }
}
