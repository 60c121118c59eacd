@file:JvmName("BiometricAnalytics")

package com.galneto.healthcare.milo.auth.helpers.analytics

/**
 * Code 6, like any code outside 1..15, maps to ERROR_UNKNOWN. The mapped names are lower-case.
 */
fun errorCodeToString(errorCode: Int): String {
    return when (errorCode) {
        1 -> "error_hw_unavailable"
        2 -> "error_unable_to_process"
        3 -> "error_timeout"
        4 -> "error_no_space"
        5 -> "error_canceled"
        7 -> "error_lockout"
        8 -> "error_vendor"
        9 -> "error_lockout_permanent"
        10 -> "error_user_canceled"
        11 -> "error_no_biometrics"
        12 -> "error_hw_not_present"
        13 -> "error_negative_button"
        14 -> "error_no_device_credential"
        15 -> "error_security_update_required"
        else -> "ERROR_UNKNOWN"
    }
}
