/*
 * Opens the app under ONS_VANDAAG_APP_ID either at its main activity or through a custom-scheme
 * link to one client's next visits. Both paths go through AppSwitcher, which checks for a launch
 * intent first and shows the download dialog when the app is missing.
 */
package com.galneto.healthcare.milo.auth.helpers.appintegration

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class OnsVandaagAppSwitcher(private val appSwitcher: AppSwitcher = AppSwitcher()) {

    fun openOnsVandaag(context: Context) {
        appSwitcher.switchApp(
            context = context,
            packageName = ONS_VANDAAG_APP_ID,
            activityToLaunch = ONS_VANDAAG_APP_WELCOME_ACTIVITY,
            appName = ONS_VANDAAG_APP_NAME,
            bundle = Bundle(),
            minVersionCode = ONS_VANDAAG_APPSWITCH_MIN_VERSION
        )
    }

    fun navigateToClientNextVisits(context: Context, clientId: Long) {
        appSwitcher.switchApp(
            context = context,
            packageName = ONS_VANDAAG_APP_ID,
            appName = ONS_VANDAAG_APP_NAME,
            actionIntent = Intent(Intent.ACTION_VIEW).setData(
                Uri.parse("$ONS_VANDAAG_SCHEME://$NEXT_VISITS_PATH/$clientId")
            ),
            minVersionCode = ONS_VANDAAG_APPSWITCH_MIN_VERSION
        )
    }

    companion object {
        /**
         * 0 lets any non-negative versionCode through the version check.
         */
        private const val ONS_VANDAAG_APPSWITCH_MIN_VERSION = 0

        private const val ONS_VANDAAG_APP_ID = "com.galneto.healthcare.today"
        private const val ONS_VANDAAG_SCHEME = "onsvandaag"
        private const val NEXT_VISITS_PATH = "next-visits"
        private const val ONS_VANDAAG_APP_NAME = "Ons Vandaag"
        private const val ONS_VANDAAG_APP_WELCOME_ACTIVITY = "com.galneto.healthcare.today.MainActivity"
    }
}
