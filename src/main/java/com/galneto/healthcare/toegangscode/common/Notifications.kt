package com.galneto.healthcare.toegangscode.common

// Ids of notification channels that are no longer used and get deleted
internal val oldNotificationChannelIds = setOf(
    "ons-tg-channel",
    "ons-tg-channel-v2"
)
