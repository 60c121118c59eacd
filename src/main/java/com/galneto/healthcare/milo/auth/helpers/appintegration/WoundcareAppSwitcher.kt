/*
 * Starts one activity of the app under WOUNDCARE_APP_ID with a client's id and name as extras. The
 * intent is built from scratch and passed straight to switchAppWithIntent, so no launch-intent
 * check happens. Installation and version are judged by isSupported alone.
 */
package com.galneto.healthcare.milo.auth.helpers.appintegration

import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf

/**
 * The context is kept for the instance's lifetime and serves both startActivity and the download
 * dialog.
 */
class WoundcareAppSwitcher(
    private val context: Context,
    private val appSwitcher: AppSwitcher = AppSwitcher()
) {

    fun selectWounds(clientId: Long, clientName: String) {
        val intent = Intent()
            .setClassName(
                WOUNDCARE_APP_ID,
                SELECT_WOUNDS_ACTIVITY
            )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtras(bundleOf(
                EXTRA_CLIENT_ID to clientId,
                EXTRA_CLIENT_NAME to clientName
            ))

        appSwitcher.switchAppWithIntent(
            context = context,
            packageName = WOUNDCARE_APP_ID,
            appName = WOUNDCARE_APP_NAME,
            intent = intent,
            minVersionCode = WOUNDCARE_APP_SWITCH_MIN_VERSION_CODE
        )
    }

    companion object {
        private const val WOUNDCARE_APP_ID = "com.galneto.healthcare.woundcare"
        private const val WOUNDCARE_APP_NAME = "Ons Wondzorg"
        /**
         * Resolves to WOUNDCARE_APP_ID followed by .MainActivity.
         */
        private const val SELECT_WOUNDS_ACTIVITY = "$WOUNDCARE_APP_ID.MainActivity"
        /**
         * These keys differ from DossierAppSwitcher's EXTRA_CLIENT_ID value, so each target app
         * reads its own key.
         */
        private const val EXTRA_CLIENT_ID = "clientId"
        private const val EXTRA_CLIENT_NAME = "clientName"

        private const val WOUNDCARE_APP_SWITCH_MIN_VERSION_CODE: Int = 0
    }
}
