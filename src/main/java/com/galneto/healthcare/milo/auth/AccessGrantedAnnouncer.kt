/*
 * Tells other installed MiLO apps that access was granted: it gathers services from the packages
 * findMiloComponents returns, keeps those named AccessGrantedService, drops this app's own
 * package, and binds each with a new AccessGrantedServiceConnection that does the sending.
 */
package com.galneto.healthcare.milo.auth

import android.content.pm.PackageManager
import com.galneto.healthcare.milo.auth.services.AccessGrantedService
import com.galneto.healthcare.milo.util.findMiloComponents
import android.content.pm.ServiceInfo
import timber.log.Timber

/**
 * Binds to the [AccessGrantedService] of every other installed MiLO app to tell it that access has been granted.
 */
fun MiloAuthBaseApplication.announceAccessGranted() {
    // Any exception from the package query or the binding is caught and logged, so the caller
    // never sees it.
    runCatching {
        val services: MutableList<ServiceInfo> = mutableListOf()
        packageManager.getInstalledPackages(PackageManager.GET_SERVICES)
            .findMiloComponents()
            .forEach {
                // A package that declares no services gives null, which is treated as empty.
                services.addAll(it.services ?: arrayOf<ServiceInfo>())
            }
        // An empty match is only logged; the chain still runs and simply binds nothing.
        services
            .filter { it.name.endsWith(".${AccessGrantedService::class.simpleName}") }
            .also { list ->
                if (list.isEmpty()) Timber.e(IllegalStateException("${AccessGrantedService::class.simpleName} not found"))
            }
            .filterNot { it.packageName.contains(packageName) }
            .bindServiceEach(
                context = this,
                serviceConnectionBuilder = { AccessGrantedServiceConnection(this) },
            )
    }
        .onFailure {
            Timber.e(it, "Unknown failure occurred while announcing access granted")
        }
}
