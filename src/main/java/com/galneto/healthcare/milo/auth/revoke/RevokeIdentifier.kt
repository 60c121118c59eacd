package com.galneto.healthcare.milo.auth.revoke

/**
 * Read value, never name(): they differ, for example EMPLOYEE_PORTAL is "from_employee_portal" and
 * NO_VALID_HEADER is "no_valid_auth_header". Constants can be renamed, but values must stay
 * stable.
 */
enum class RevokeIdentifier(val value: String) {
    ACCOUNT_DATA_FAILURE("account_data_failure"), // Worker failed after retries
    BY_USER("by_user"), // Personal settings screen
    INCORRECT_PIN_TOO_MANY_FAILED_ATTEMPTS("too_many_failed_pin_attempts"), // PIN attempts exceeded
    EMPLOYEE_PORTAL("from_employee_portal"), //Employee portal or DRC frontend
    // 4XX errors ###########
    NO_VALID_DEVICE_TOKEN("no_valid_device_token"), // Refresh Token invalid
    NO_VALID_APP("no_valid_app"), // Client secret is not found
    NO_VALID_EMPLOYMENT("no_valid_employment"), // Employee is deleted!
    REVOKED_DEVICE("revoked_device"), // Device was revoked
    NO_VALID_TOKEN_TYPE("no_valid_token_type"), // Tokentype != refresh
    NO_VALID_DEVICE("no_valid_device"), // Missing key in database
    INCORRECT_LOCAL_TIME("incorrect_local_time"), // Timediffs are impossible
    NO_VALID_APP_TOKEN("no_valid_app_token"), // App token != refresh token
    EXPIRED_APP_TOKEN("expired_app_token"),
    NO_VALID_HEADER("no_valid_auth_header"),

}
