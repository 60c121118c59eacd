/*
 * Shows and removes one notification that opens MainActivity when tapped, with an extra marking
 * the launch as coming from the notification. show checks the post-notifications permission first
 * and reports whether it posted. build combines the channel-bound builder, the tap intent and the
 * texts. show and dismiss use the same fixed notification id, so a new show replaces the previous
 * notification and dismiss removes it.
 */
package com.galneto.healthcare.toegangscode.common

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat

import com.galneto.healthcare.toegangscode.R
import com.galneto.healthcare.toegangscode.activities.MainActivity
import com.galneto.healthcare.toegangscode.common.NotificationChannelIds.NOTIFICATION_CHANNEL_ID_TOTP

object OpenAppNotification {

    /**
     * Because this id is fixed, each show replaces the notification already posted under it
     * instead of adding a second one.
     */
    private const val NOTIFICATION_ID_TOEGANGSCODE: Int = 1
    private const val PENDING_INTENT_REQUEST_CODE_OPEN_APP = 0

    fun show(context: Context): Boolean {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Returns false without posting when the permission is missing, so callers can tell
            // the notification was not shown.
            return false
        }
        NotificationManagerCompat.from(context)
            .notify(NOTIFICATION_ID_TOEGANGSCODE, build(context))
        return true
    }

    fun dismiss(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID_TOEGANGSCODE)
    }

    private fun build(context: Context): Notification {
        val notificationBuilder = notificationBuilder(context)
        val contentIntent = openAppPendingIntent(context)
        return notificationBuilder
            .setContentIntent(contentIntent)
            .setContentText(context.getString(R.string.notification_body))
            .setContentTitle(context.getString(R.string.notification_title))
            .build()
    }

    /**
     * Posts on the TOTP channel that NotificationChannelManager creates.
     */
    private fun notificationBuilder(context: Context): NotificationCompat.Builder =
        NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_TOTP)
            .setAutoCancel(true) // Dismiss from the notification area when clicked
            .setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS) // Set the notification to use the default phone vibrate, sound and light effects
            .setColor(ResourcesCompat.getColor(context.resources, R.color.primary, null)) // Set the notification background color (larger icons)
            .setSmallIcon(R.drawable.ic_ons_toegangscode_logo)
            .setPriority(NotificationCompat.PRIORITY_MAX)

    // Create a PendingIntent for opening the MainActivity
    private fun openAppPendingIntent(context: Context): PendingIntent {
        // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task and discards any
        // activities already in it.
        val mainActivityIntent = Intent(context, MainActivity::class.java)
            .setFlags(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra(MainActivity.OPENED_FROM_NOTIFICATION_EXTRA, true)

        // UPDATE_CURRENT keeps a single PendingIntent for this request code and refreshes its
        // extras. IMMUTABLE stops the receiving side from changing the intent.
        return PendingIntent.getActivity(
            context,
            PENDING_INTENT_REQUEST_CODE_OPEN_APP,
            mainActivityIntent,
            FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
        )
    }
}
