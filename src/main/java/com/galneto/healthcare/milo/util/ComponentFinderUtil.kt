package com.galneto.healthcare.milo.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo

import androidx.core.content.ContextCompat

import timber.log.Timber

/**
 * Starts every service in this list as a foreground service, letting [intentBuilder] adjust each intent first.
 */
fun List<ServiceInfo>.startForegroundServiceEach(
    context: Context,
    intentBuilder: Intent.() -> Intent = { this }
) {
    forEach { serviceInfo ->
        val intent = Intent().setComponent(
            ComponentName(
                serviceInfo.packageName,
                serviceInfo.name
            )
        )

        // intentBuilder runs on each intent after its component is set, so it can add extras but
        // still targets that service.
        ContextCompat.startForegroundService(context, intent.intentBuilder())
    }
}

/**
 * Tries to find installed [Receiver]s on this device that are part of the Milo auth ecosystem with a specific class name.
 *
 * @param className Class name of the component to find
 * @param filterSamePackage Whether to filter components from the same `packageName` as the current app.
 */
fun Context.findMiloAuthReceiversByClassName(
    className: String,
    filterSamePackage: Boolean
): List<ComponentName> {
    // Without GET_RECEIVERS the receivers field stays null and nothing would match.
    val packages = packageManager.getInstalledPackages(PackageManager.GET_RECEIVERS)
    // Packages that declare no receivers report null, which counts as none.
    return packages.findMiloComponents().flatMap { it.receivers?.toList() ?: emptyList() }
        .filter { it.name == className }
        .run {
            if (filterSamePackage) this.filterNot { it.packageName.contains(packageName) } else this
        }
        .map {
            ComponentName(it.packageName, it.name)
        }
}

/**
 * Tries to find installed [Service]s on this device that are part of the Milo auth ecosystem with a specific class name.
 *
 * @param className Class name of the component to find
 * @param filterSamePackage Whether to filter components from the same `packageName` as the current app.
 */
fun Context.findMiloAuthServicesByClassName(
    className: String,
    filterSamePackage: Boolean
): List<ServiceInfo> {
    val packages = packageManager.getInstalledPackages(PackageManager.GET_SERVICES)
    return packages.findMiloComponents().flatMap { it.services?.toList() ?: emptyList() }
        .filter { it.name == className }
        .run {
            if (filterSamePackage) this.filterNot { it.packageName.contains(packageName) } else this
        }
}

/**
 * An empty result is still returned to the caller; it is only logged as an error.
 */
fun List<PackageInfo>.findMiloComponents(): List<PackageInfo> =
    this.filter {
        val packageName = it.packageName
        val isDebugPackage = packageName.contains(".debug")

        // Matches need this package prefix, and any name containing ".debug" anywhere is left out.
        packageName.startsWith("com.galneto.healthcare") && !isDebugPackage
    }
        .also { miloAuthComponents ->
            if (miloAuthComponents.isEmpty()) Timber.e(IllegalStateException("No installed Example packages found with PackageManager"))
        }
