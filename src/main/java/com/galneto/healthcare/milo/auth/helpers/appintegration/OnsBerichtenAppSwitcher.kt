/*
 * Opens the app under ONS_BERICHTEN_APP_ID either at its main activity or with a view intent aimed
 * at one employee. composeMessageToEmployee looks up an id through DataSource. If an id is found,
 * it builds a URL from ONS_BERICHTEN_APP_WEBSITE and hands it to AppSwitcher's action-intent
 * overload. Otherwise it falls back to openOnsBerichten.
 */
package com.galneto.healthcare.milo.auth.helpers.appintegration

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.galneto.healthcare.milo.auth.data.DataSource

class OnsBerichtenAppSwitcher(
    private val appSwitcher: AppSwitcher = AppSwitcher()
) {

    fun openOnsBerichten(context: Context) {
        appSwitcher.switchApp(
            context = context,
            packageName = ONS_BERICHTEN_APP_ID,
            activityToLaunch = ONS_BERICHTEN_APP_WELCOME_ACTIVITY,
            appName = ONS_BERICHTEN_APP_NAME,
            bundle = Bundle(),
            minVersionCode = ONS_BERICHTEN_APPSWITCH_MIN_VERSION
        )
    }

    @Throws(InterruptedException::class)
    fun composeMessageToEmployee(context: Context, recipientExtID: Long): Boolean {
        val message = DataSource().fetchKaminoMatrixId(employeeId = recipientExtID)
        val matrixId = message?.matrixId

        // Both a null lookup result and a null or empty matrixId lead to the fallback.
        if (message != null && !matrixId.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW)
            // The id is inserted unencoded after the fragment, so an id of abc yields the website
            // followed by /#/user/abc. The intent names no package, so the system picks whichever
            // handler accepts that URL.
            intent.data = Uri.parse("$ONS_BERICHTEN_APP_WEBSITE/#/user/${message.matrixId}")
            appSwitcher.switchApp(
                context = context,
                packageName = ONS_BERICHTEN_APP_ID,
                appName = ONS_BERICHTEN_APP_NAME,
                actionIntent = intent,
                minVersionCode = ONS_BERICHTEN_APPSWITCH_MIN_VERSION
            )
            return true
        } else {
            openOnsBerichten(context = context)
            return false
        }
    }

    companion object {
        private const val ONS_BERICHTEN_APP_ID = "com.galneto.healthcare.onsberichten"
        private const val ONS_BERICHTEN_APP_WEBSITE = "https://ons-berichten.example"
        private const val ONS_BERICHTEN_APP_NAME = "Ons Berichten"
        private const val ONS_BERICHTEN_APP_WELCOME_ACTIVITY = "com.galneto.healthcare.onsberichten.MainActivity"

        /**
         * A minimum of 0 lets any non-negative versionCode pass isSupported.
         */
        private const val ONS_BERICHTEN_APPSWITCH_MIN_VERSION = 0
    }
}
