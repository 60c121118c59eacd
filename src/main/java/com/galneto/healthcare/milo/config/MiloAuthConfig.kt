/*
 * Default values for the auth config keys; durations are in seconds, so 14 * 86400L is 1,209,600
 * seconds.
 */
package com.galneto.healthcare.milo.config

/**
 * Values are typed Any, so readers must cast to the type stored here; the L suffix keeps the
 * durations and versions as Long rather than Int.
 */
val miloAuthDefaultConfigMap = mapOf<String, Any>(
    MiloAuthConfigKeys.LATEST_VERSION to 0L,
    MiloAuthConfigKeys.LATEST_VERSION_RELEASE_NOTES to "",
    MiloAuthConfigKeys.LATEST_VERSION_RELEASE_DATE to "",
    MiloAuthConfigKeys.MIN_SUPPORTED_VERSION to 0L,
    MiloAuthConfigKeys.UPDATE_REQUIRED_AT to "",
    MiloAuthConfigKeys.CURRENT_DATE_MANUAL_CHECK to "",
    MiloAuthConfigKeys.UPDATE_AVAILABLE_POPUP_DELAY to 14 * 86400L, // 2 weeks, in seconds
    MiloAuthConfigKeys.UPDATE_AVAILABLE_POPUP_INTERVAL to 7 * 86400L, // 1 week, in seconds
    MiloAuthConfigKeys.UPDATE_RECOMMENDED_POPUP_INTERVAL to 86400L, // 1 day
    MiloAuthConfigKeys.APP_TOKEN_REFRESH_PADDING to 3 * 86400L, // 3 days
    MiloAuthConfigKeys.BOOT_SESSION_INVALID_SECONDS to 90L,
    MiloAuthConfigKeys.DEBUG_REVOKES to false
)
