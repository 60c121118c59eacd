/*
 * Triggers on the package-replaced broadcast. It reads the version code stored earlier and runs
 * migrations for any stored value other than 11000. It then saves the version code whether or not
 * a migration ran. The only migration fetches the secret key again for users with credentials, and
 * logs an analytics event on success.
 */
package com.galneto.healthcare.toegangscode.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.toegangscode.ToegangscodeApplication
import com.galneto.healthcare.toegangscode.api.retrieveAndStoreSecretKey
import com.galneto.healthcare.toegangscode.common.VersionCodeStore

/**
 * Runs migrations after the app has been updated (MY_PACKAGE_REPLACED).
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            val versionCodeStore = VersionCodeStore(context)
            val currentVersionCode = versionCodeStore.getStoredVersion()
            // For example, a stored 10010 reaches migrate and refetches the key, 10020 reaches
            // migrate but does nothing, and 11000 skips migrate entirely.
            if (currentVersionCode != 11000) {
                migrate(context, currentVersionCode)
            }
            versionCodeStore.saveVersionCode()
        }
    }

    private fun migrate(context: Context, version: Int) {
        // The check is inclusive, so a stored 10012 still triggers the refetch.
        if (version <= VERSION_1_0_12) {
            refetchSecretKey(context)
        }
    }

    /**
     * Fetches and stores the secret key again if the user is logged in.
     */
    private fun refetchSecretKey(context: Context) {
        val authUtil = AuthUtil()
        // Without credentials nothing is fetched, and the saved version still moves on, so this
        // migration is not retried later.
        if (authUtil.hasCredentials) {
            retrieveAndStoreSecretKey(
                ToegangscodeApplication.instance.totpClient,
                context,
                onSuccess = {
                    ToegangscodeApplication.instance.analyticsHelper
                        .logEvent(EVENT_SECRET_REPLACED)
                })
        }
    }

    companion object {
        private const val EVENT_SECRET_REPLACED = "totp_secret_replaced_in_migration"
        private const val VERSION_1_0_12 = 10012
    }
}
