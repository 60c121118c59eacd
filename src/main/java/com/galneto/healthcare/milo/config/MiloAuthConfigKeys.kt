/*
 * String keys under which the auth settings are looked up, shared with miloAuthDefaultConfigMap so
 * each key has a default there.
 */
package com.galneto.healthcare.milo.config

object MiloAuthConfigKeys {
    const val DEBUG_REVOKES = "milo_auth_debug_revokes"

    /**
     * Unlike every other key here, this one has no milo_auth_ prefix, so its text must be matched
     * exactly as written.
     */
    const val BOOT_SESSION_INVALID_SECONDS = "boot_session_invalid_seconds"

    /**
     * The delay and both popup intervals hold seconds, per their defaults in
     * miloAuthDefaultConfigMap.
     */
    const val UPDATE_AVAILABLE_POPUP_DELAY = "milo_auth_update_available_popup_delay"
    const val UPDATE_AVAILABLE_POPUP_INTERVAL = "milo_auth_update_available_popup_interval"
    const val UPDATE_RECOMMENDED_POPUP_INTERVAL = "milo_auth_update_recommended_popup_interval"
    const val UPDATE_REQUIRED_AT = "milo_auth_update_required_at"

    /**
     * The latest and minimum supported versions default to 0L, while the release notes and date
     * default to empty strings.
     */
    const val LATEST_VERSION = "milo_auth_update_latest_version"
    const val LATEST_VERSION_RELEASE_NOTES = "milo_auth_update_latest_version_release_notes"
    const val LATEST_VERSION_RELEASE_DATE = "milo_auth_update_latest_version_release_date"
    const val MIN_SUPPORTED_VERSION = "milo_auth_update_min_supported_version"

    const val CURRENT_DATE_MANUAL_CHECK = "milo_auth_update_current_date_manual_check"

    const val APP_TOKEN_REFRESH_PADDING = "milo_auth_app_token_refresh_padding"
}
