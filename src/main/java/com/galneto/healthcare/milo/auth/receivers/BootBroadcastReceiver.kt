/*
 * On boot, writes the session-unlocked flag as false unless the in-memory marker shows the PIN
 * session was already updated in this process, then logs the elapsed time since boot.
 */
package com.galneto.healthcare.milo.auth.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.os.bundleOf
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.helpers.analytics.AnalyticsHelper
import timber.log.Timber

class BootBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            // The marker starts false in every new process, so after a reboot the flag is normally
            // stored as the string "false".
            if (!isPinSessionEverUpdated) AuthUtil.setUserData(it, PREFS_IS_SESSION_EVER_UNLOCKED, false.toString())
            AnalyticsHelper(it).logEvent("boot_broadcast", bundleOf("boot_elapsed_millis" to SystemClock.elapsedRealtime()))
        } ?: Timber.e(IllegalArgumentException("Context must not be null"))
    }

    companion object {
        const val PREFS_IS_SESSION_EVER_UNLOCKED = "prefs_is_session_ever_unlocked"
        /**
         * Nothing here sets it to true; it is not persisted and is false again whenever the
         * process restarts.
         */
        var isPinSessionEverUpdated = false
    }
}
