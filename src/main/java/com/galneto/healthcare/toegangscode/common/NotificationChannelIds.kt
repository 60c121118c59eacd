package com.galneto.healthcare.toegangscode.common

/**
 * Ids of the notification channels in use. Each change to a notification channel requires a new id.
 */
object NotificationChannelIds {
    /**
     * A changed id creates a new channel; add the old id to oldNotificationChannelIds.
     */
    const val NOTIFICATION_CHANNEL_ID_TOTP = "totp-v1"
}
