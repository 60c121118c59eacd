/*
 * Creates a biometric key inside a short-lived foreground service, and can start that service in
 * each app kept by the findMiloComponents filter. onStartCommand posts the foreground notification
 * first, then runs key creation on a background coroutine and stops the service when it finishes.
 * Destroying the service cancels any key creation still in progress.
 */
package com.galneto.healthcare.milo.auth.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.R
import com.galneto.healthcare.milo.auth.helpers.BiometricKey
import com.galneto.healthcare.milo.common.ServiceHelper
import com.galneto.healthcare.milo.util.findMiloComponents
import com.galneto.healthcare.milo.util.startForegroundServiceEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import timber.log.Timber

internal class BiometricKeyService : Service() {

    /**
     * The Default dispatcher keeps key creation off the main thread, and onDestroy cancels this
     * scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val miloAuthBaseApplication = MiloAuthBaseApplication.instance
        ServiceHelper.startForeground(
            this,
            miloAuthBaseApplication.smallIcon,
            ServiceNotificationIds.BIOMETRIC_NOTIFICATION_ID,
            getString(R.string.app_name)
        )

        serviceScope.launch {
            BiometricKey().createKey()
            stop()
        }
        // If the process is killed, the system does not restart the service, so an interrupted
        // creation is not retried here.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
    }

    private fun stop() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onBind(intent: Intent): IBinder? = null

    companion object {

        fun requestKeyCreationForAllInstalledOnsApps(context: Context) {
            val packageInfos = context.packageManager.getInstalledPackages(PackageManager.GET_SERVICES)
            val serviceInfos = packageInfos.findMiloComponents().mapNotNull { it.services }
                .flatMap { it.asIterable() }
                .filter { it.name.endsWith(".${BiometricKeyService::class.simpleName}") }
            if (serviceInfos.isEmpty()) {
                Timber.e(IllegalStateException("${BiometricKeyService::class.simpleName} not found"))
            }

            serviceInfos.startForegroundServiceEach(context)
        }
    }
}
