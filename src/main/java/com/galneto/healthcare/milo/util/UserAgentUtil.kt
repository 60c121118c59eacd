/*
 * Builds a User-Agent string from the app's label, version name and code, and the Android build
 * and device fields.
 */
package com.galneto.healthcare.milo.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

fun Context.getUserAgent(): String {
    // Stripping whitespace keeps the name one token, so a label like "Milo App" becomes "MiloApp".
    val appName = getString(applicationInfo.labelRes).replace("\\s".toRegex(), "")

    // If the app's own package can't be found, the version falls back to "unknown" and the code to
    // 0.
    val (appVersion, versionCode) = try {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val appVersion = packageInfo.versionName?.replace("\\s".toRegex(), "") ?: "unknown"
        val versionCode = packageInfo.longVersionCode
        appVersion to versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        "unknown" to 0
    }

    val androidVersion = Build.VERSION.SDK_INT
    val androidRelease = Build.VERSION.RELEASE
    val androidIncremental = Build.VERSION.INCREMENTAL
    val deviceManufacturer = Build.MANUFACTURER
    val deviceModel = Build.MODEL

    return "$appName/$appVersion (build $versionCode) Android/$androidVersion ($androidRelease; $androidIncremental; $deviceManufacturer; $deviceModel)"
}
