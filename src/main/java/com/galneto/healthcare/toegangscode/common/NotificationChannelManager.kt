/*
 * Registers the app's notification channels with the system, after deleting any existing channels
 * whose ids are in oldNotificationChannelIds. Channels are kept as factories keyed by id. Each
 * createNotificationChannels call builds fresh NotificationChannel objects and hands them to the
 * notification manager in one call.
 */
package com.galneto.healthcare.toegangscode.common

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_HIGH
import android.content.Context
import android.graphics.Color

import com.galneto.healthcare.toegangscode.R
import com.galneto.healthcare.toegangscode.common.NotificationChannelIds.NOTIFICATION_CHANNEL_ID_TOTP

class NotificationChannelManager(private val context: Context) {
    /**
     * These are factories rather than ready channels, so the channel name is read from string
     * resources each time channels are created.
     */
    private val notificationChannelIdToFactoryMap = mapOf(
        NotificationChannelIds.NOTIFICATION_CHANNEL_ID_TOTP to {
            NotificationChannel(NOTIFICATION_CHANNEL_ID_TOTP, context.getString(R.string.totpNotificationChannelName),
                IMPORTANCE_HIGH).apply {
                enableLights(true)
                enableVibration(true)
                lightColor = Color.GREEN
            }
        }
    )

    fun createNotificationChannels() {
        val notificationManager = context.getSystemService(NotificationManager::class.java)!!

        deleteOldNotificationChannels(notificationManager)

        val channels: List<NotificationChannel> = notificationChannelIdToFactoryMap.values.map { it() }
        notificationManager.createNotificationChannels(channels)
    }

    // Cleanup any old notification channels no longer required
    private fun deleteOldNotificationChannels(notificationManager: NotificationManager) {
        // A channel is deleted only if it exists on the device and its id is listed as old. Old
        // ids that were never created are skipped.
        val existingNotificationChannelIds = notificationManager.notificationChannels.map { it.id }
        existingNotificationChannelIds
            .filter { oldNotificationChannelIds.contains(it) }
            .forEach {
                notificationManager.deleteNotificationChannel(it)
            }
    }
}
