/*
 * Detects the Play Store app and opens a store listing, trying the market scheme first and the web
 * URL when no activity handles it.
 */
@file:JvmName("PlayStoreUtil")

package com.galneto.healthcare.milo.common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication

/**
 * Any exception from the lookup, such as the package being absent, yields false.
 */
fun Context.isPlayStoreInstalled(): Boolean = runCatching {
    packageManager.getPackageInfo("com.android.vending", 0)
}.isSuccess

fun Context.openPlayStore(packageName: String = this.packageName) {
    // for debug builds we have another package but of course the live app should
    // open when user tries to update
    val playStorePackageName = packageName.removeSuffix(".debug")

    val throwable = runCatching {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$playStorePackageName")))
    }.exceptionOrNull()
    if (throwable != null) {
        MiloAuthBaseApplication.instance.analyticsHelper.saveException(throwable)
        // Other exceptions are only logged; the web fallback itself is not wrapped, so its failure
        // propagates.
        if (throwable is ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$playStorePackageName")
                )
            )
        }
    }
}
