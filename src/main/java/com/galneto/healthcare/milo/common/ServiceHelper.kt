/*
 * Promotes a service to the foreground with an ongoing, low-priority notification on the default
 * auth notification channel.
 */
package com.galneto.healthcare.milo.common

import android.app.Service
import androidx.core.app.NotificationCompat
import com.galneto.healthcare.milo.auth.R

object ServiceHelper {
    /**
     * startId doubles as the notification id, so it must be nonzero, and the channel named by the
     * string resource must already exist on Android 8 and later.
     */
    fun startForeground(service: Service, iconResource: Int, startId: Int, contentText: String) {
        service.startForeground(
            startId, NotificationCompat
                .Builder(service, service.getString(R.string.default_milo_auth_notification_channel))
                .setOngoing(true)
                .setSmallIcon(iconResource)
                .setShowWhen(false)
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
        )
    }
}
