/*
 * Opens the dossier app under one of two package ids and delegates the launch, version check and
 * download dialog to AppSwitcher. resolvePackage picks which id to launch, and isSupported reports
 * on the same two ids in the same order. openClient enforces BuildConfig's minimum version, while
 * openDossier passes 0, which any non-negative versionCode meets.
 */
package com.galneto.healthcare.milo.auth.helpers.appintegration

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.galneto.healthcare.milo.auth.BuildConfig
import timber.log.Timber

/**
 * Defaults to a new AppSwitcher, and another can be passed through the constructor.
 */
class DossierAppSwitcher(
    private val appSwitcher: AppSwitcher = AppSwitcher()
) {

    fun openClient(context: Context, clientId: Long) {
        // A clientId of 0 is treated as absent, so nothing is launched and no dialog appears.
        if (clientId == 0L) {
            Timber.d("Will not open client because the clientId was 0")
            return
        }

        val extras = Bundle()
        // The id travels as a Long extra under EXTRA_CLIENT_ID, merged into the launch intent by
        // AppSwitcher.
        extras.putLong(EXTRA_CLIENT_ID, clientId)

        val appId = resolvePackage(context)
        appSwitcher.switchApp(
            context = context,
            packageName = appId,
            activityToLaunch = DOSSIER_WELCOME_ACTIVITY,
            appName = DOSSIER_APP_NAME,
            bundle = extras,
            minVersionCode = BuildConfig.DOSSIER_APPSWITCH_MIN_VERSION
        )
    }

    fun openDossier(context: Context) {
        val appId = resolvePackage(context)
        appSwitcher.switchApp(
            context = context,
            packageName = appId,
            activityToLaunch = DOSSIER_WELCOME_ACTIVITY,
            appName = DOSSIER_APP_NAME,
            bundle = Bundle(),
            minVersionCode = 0
        )
    }

    /**
     * Prefers the rebranded id and falls back to the other when only that one is launchable. When
     * neither is, it returns the rebranded id, so the download dialog points there.
     */
    private fun resolvePackage(context: Context): String {
        val manager = context.packageManager
        if (isPackageInstalled(manager, DOSSIER_APP_ID_REBRANDED)) {
            return DOSSIER_APP_ID_REBRANDED
        }

        return if (isPackageInstalled(manager, DOSSIER_APP_ID_NON_REBRANDED)) {
            DOSSIER_APP_ID_NON_REBRANDED
        } else {
            DOSSIER_APP_ID_REBRANDED
        }
    }

    /**
     * The rebranded result wins unless it is NOT_INSTALLED. For example, a too-old rebranded
     * install gives TOO_OLD even if a new enough non-rebranded one is present.
     */
    fun isSupported(context: Context): AppSwitcher.Supported {
        val supported = appSwitcher.isSupported(
            context = context,
            packageId = DOSSIER_APP_ID_REBRANDED,
            minVersionCode = BuildConfig.DOSSIER_APPSWITCH_MIN_VERSION
        )

        if (supported != AppSwitcher.Supported.NOT_INSTALLED) return supported

        return appSwitcher.isSupported(
            context = context,
            packageId = DOSSIER_APP_ID_NON_REBRANDED,
            minVersionCode = BuildConfig.DOSSIER_APPSWITCH_MIN_VERSION
        )
    }

    /**
     * Relies on a launch intent, so an installed package without a launcher activity counts as
     * absent here, although isSupported would find it.
     */
    private fun isPackageInstalled(packageManager: PackageManager, packageName: String): Boolean {
        return packageManager.getLaunchIntentForPackage(packageName) != null
    }

    companion object {
        private const val DOSSIER_APP_ID_REBRANDED = "com.galneto.healthcare.onsdossier"
        private const val DOSSIER_APP_ID_NON_REBRANDED = "com.galneto.healthcare.dossier"
        private const val DOSSIER_APP_NAME = "Ons Dossier"
        /**
         * One class name is used with either package id, because setClassName pairs it with
         * whichever id resolvePackage returned.
         */
        private const val DOSSIER_WELCOME_ACTIVITY = "com.galneto.healthcare.dossier.activities.DossierWelcomeActivity"

        const val EXTRA_CLIENT_ID = "client_id"
    }
}
