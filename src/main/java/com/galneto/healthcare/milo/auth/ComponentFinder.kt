/*
 * Finds services of installed MiLO packages by class simple name and binds to them;
 * AccessGrantedAnnouncer repeats the same find-then-bind steps inline.
 */
package com.galneto.healthcare.milo.auth

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ComponentInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import com.galneto.healthcare.milo.util.findMiloComponents
import timber.log.Timber

/**
 * The dot before the name is required: for T = AccessGrantedService, "com.x.AccessGrantedService"
 * matches but "com.x.MyAccessGrantedService" does not. If nothing matches, this is only logged and
 * an empty list is returned.
 */
inline fun <reified T : Service> findMiloAuthServices(context: Context): List<ServiceInfo> {
    val services: MutableList<ServiceInfo> = mutableListOf()
    context.packageManager.getInstalledPackages(PackageManager.GET_SERVICES)
        .findMiloComponents()
        .forEach {
            services.addAll(it.services ?: arrayOf<ServiceInfo>())
        }

    return services
        .filter { it.name.endsWith(".${T::class.simpleName}") }
        .also { list ->
            if (list.isEmpty()) Timber.e(IllegalStateException("${T::class.simpleName} not found"))
        }
}

/**
 * Each service gets its own explicit Intent built from its package and class name, optionally
 * reshaped by intentBuilder, and a new connection from serviceConnectionBuilder; BIND_AUTO_CREATE
 * creates the service if it is not running.
 */
fun List<ServiceInfo>.bindServiceEach(
    context: Context,
    intentBuilder: (Intent) -> Intent = { it },
    serviceConnectionBuilder: () -> ServiceConnection,
) = forEach {
    val intent: Intent =
        intentBuilder(
            Intent().setComponent(ComponentName(it.packageName, it.name)),
        )
    context.bindService(
        intent,
        serviceConnectionBuilder(),
        Context.BIND_AUTO_CREATE,
    )
}

private inline fun <reified T : Any, R : ComponentInfo> List<R>.findComponentByClass() = filter {
    it.name.endsWith(".${T::class.simpleName}")
}.also { list ->
    if (list.isEmpty()) Timber.e(IllegalStateException("${T::class.simpleName} not found"))
}
