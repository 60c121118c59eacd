/*
 * Listens for the system account-removed broadcast and records the removed account's type and name
 * as an analytics event, also logging an error through Timber when the revokes debug flag is on.
 * Broadcasts with any other action are ignored.
 */
package com.galneto.healthcare.milo.auth.receivers

import android.accounts.AccountManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.helpers.revokesDebugEnabled
import timber.log.Timber

class AccountRemovedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AccountManager.ACTION_ACCOUNT_REMOVED) {
            // Either value is null when the intent has no extras or lacks that key; the null is
            // stored as is.
            val bundle = Bundle().apply {
                putString("accountType", getAccountType(intent))
                putString("accountName", getAccountName(intent))
            }
            MiloAuthBaseApplication.instance.analyticsHelper.logEvent("account_removed_received", bundle)
            if (revokesDebugEnabled) {
                // Wrapped in a Throwable so the log carries a stack trace; only the account type
                // is included, not the name.
                Timber.e(Throwable("Ons Account removed " + getAccountType(intent)))
            }
        }
    }

    private fun getAccountName(intent: Intent): String? {
        return intent.extras?.getString(AccountManager.KEY_ACCOUNT_NAME)
    }

    private fun getAccountType(intent: Intent): String? {
        return intent.extras?.getString(AccountManager.KEY_ACCOUNT_TYPE)
    }
}
