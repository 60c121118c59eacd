/*
 * Decides whether another installed app can be opened, and either starts it or shows a dialog that
 * offers its store page. Both switchApp overloads first ask PackageManager for the package's
 * launch intent. A null result goes straight to the dialog as NOT_INSTALLED. Otherwise
 * switchAppWithIntent runs isSupported and starts the activity only when the result is OK. The
 * dialog text depends on whether the app is missing or too old, and the class keeps no state
 * between calls.
 */
package com.galneto.healthcare.milo.auth.helpers.appintegration

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.R
import com.galneto.healthcare.milo.common.openPlayStore
import timber.log.Timber

class AppSwitcher {

    /**
     * TOO_OLD selects the update message in openDownloadDialog, and every other value selects the
     * download message.
     */
    enum class Supported {
        OK,
        TOO_OLD,
        NOT_INSTALLED
    }

    /**
     * Takes the package's own launch intent, retargets it at activityToLaunch and adds the bundle.
     * If the package has no launchable activity, the dialog is shown without any version check.
     */
    fun switchApp(context: Context,
                  packageName: String,
                  activityToLaunch: String,
                  appName: String,
                  bundle: Bundle,
                  minVersionCode: Int) {
        val defaultIntent = getLaunchIntent(context, packageName)

        if (defaultIntent == null) {
            openDownloadDialog(context = context, packageName = packageName, appName = appName, supported = Supported.NOT_INSTALLED)
            return
        }

        // getIntent changes defaultIntent in place, so the flags PackageManager put on the launch
        // intent are kept.
        val intent = getIntent(defaultIntent, packageName, activityToLaunch, bundle)
        switchAppWithIntent(context, packageName, appName, intent, minVersionCode)
    }

    /**
     * Here the launch intent only serves as an installed check, and the caller's actionIntent is
     * started unchanged.
     */
    fun switchApp(context: Context, packageName: String, appName: String, actionIntent: Intent, minVersionCode: Int) {
        val defaultIntent = getLaunchIntent(context, packageName)
        if (defaultIntent == null) {
            openDownloadDialog(context = context, packageName = packageName, appName = appName, supported = Supported.NOT_INSTALLED)
            return
        }

        switchAppWithIntent(context, packageName, appName, actionIntent, minVersionCode)
    }

    private fun getLaunchIntent(context: Context, packageName: String): Intent? {
        val packageManager = context.packageManager
        return packageManager.getLaunchIntentForPackage(packageName)
    }

    /**
     * Public so callers can skip the launch-intent check, in which case isSupported alone decides
     * between starting and the dialog.
     */
    fun switchAppWithIntent(context: Context, packageName: String, appName: String, intent: Intent, minVersionCode: Int) {
        var supported = isSupported(context, packageName, minVersionCode)

        // Stays false whenever supported is not OK, so the dialog then reports TOO_OLD or
        // NOT_INSTALLED.
        var appOpened = false
        if (supported == Supported.OK) {
            try {
                appOpened = openApp(context, intent)
            } catch (e: ActivityNotFoundException) {
                // The package exists but the intent resolves to no activity, so the user is
                // offered a download, and the exception goes to the analytics helper.
                supported = Supported.NOT_INSTALLED
                MiloAuthBaseApplication.instance.analyticsHelper.saveException(e)
            }
        }

        if (!appOpened) {
            openDownloadDialog(context = context, packageName = packageName, appName = appName, supported = supported)
        }
    }

    private fun openApp(context: Context, intent: Intent): Boolean {
        context.startActivity(intent)
        return true
    }

    /**
     * With flags 0 only the version is read; for example, versionCode 12 against a minimum of 15
     * gives TOO_OLD, 15 gives OK, and an unknown package gives NOT_INSTALLED.
     */
    fun isSupported(context: Context, packageId: String, minVersionCode: Int): Supported {
        try {
            val packageInfo = context.packageManager.getPackageInfo(packageId, 0)
            val versionCode = packageInfo.versionCode

            return if (versionCode >= minVersionCode) {
                Supported.OK
            } else {
                Supported.TOO_OLD
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // not installed
            return Supported.NOT_INSTALLED
        }
    }

    /**
     * The activity may be gone when we want to open the dialog, resulting in a [WindowManager.BadTokenException]
     */
    @Suppress("TooGenericExceptionCaught")
    private fun openDownloadDialog(context: Context, packageName: String, appName: String, supported: Supported) {
        try {
            // NOT_INSTALLED, and OK if it ever arrives here, both fall into the download message.
            val messageId = when (supported) {
                Supported.TOO_OLD -> {
                    R.string.update_app_question
                }
                else -> {
                    R.string.download_app_question
                }
            }

            // Not cancelable, so back or an outside tap does not close it. Yes opens the store
            // listing for packageName, and No closes the dialog. Both texts are formatted with
            // appName.
            val dialog = AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.download_app_title, appName))
                    .setMessage(context.getString(messageId, appName))
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes) { _, _ -> context.openPlayStore(packageName = packageName) }
                    .setNegativeButton(R.string.no) { dialog, _ -> dialog.cancel() }
                    .create()
            dialog.show()
        } catch (exception: WindowManager.BadTokenException) {
            Timber.e(exception, "Failed to display dialog")
        }
    }

    private fun getIntent(defaultIntent: Intent, packageName: String, activityToLaunch: String, bundle: Bundle): Intent {
        // setClassName pins the intent to activityToLaunch, and CLEAR_TOP removes activities above
        // that one if it already sits in the task.
        defaultIntent.setClassName(packageName, activityToLaunch)
        defaultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        defaultIntent.putExtras(bundle)
        return defaultIntent
    }
}
