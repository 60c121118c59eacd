/*
 * Maps BiometricPrompt error codes to lowercase snake_case labels for analytics. The JvmName
 * annotation exposes the function to Java as a static method of a class named BiometricAnalytics.
 */
@file:JvmName("BiometricAnalytics")

package com.galneto.healthcare.milo.auth.helpers.analytics

import androidx.biometric.BiometricPrompt

/**
 * Any code not listed, including an unknown integer, falls to the else branch and yields
 * ERROR_UNKNOWN, the only uppercase label.
 */
fun errorCodeToString(errorCode: Int): String {
    return when (errorCode) {
        BiometricPrompt.ERROR_HW_UNAVAILABLE -> "error_hw_unavailable"
        BiometricPrompt.ERROR_UNABLE_TO_PROCESS -> "error_unable_to_process"
        BiometricPrompt.ERROR_TIMEOUT -> "error_timeout"
        BiometricPrompt.ERROR_NO_SPACE -> "error_no_space"
        BiometricPrompt.ERROR_CANCELED -> "error_canceled"
        BiometricPrompt.ERROR_LOCKOUT -> "error_lockout"
        BiometricPrompt.ERROR_VENDOR -> "error_vendor"
        BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> "error_lockout_permanent"
        BiometricPrompt.ERROR_USER_CANCELED -> "error_user_canceled"
        BiometricPrompt.ERROR_NO_BIOMETRICS -> "error_no_biometrics"
        BiometricPrompt.ERROR_HW_NOT_PRESENT -> "error_hw_not_present"
        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> "error_negative_button"
        BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> "error_no_device_credential"
        BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED -> "error_security_update_required"
        else -> "ERROR_UNKNOWN"
    }
}
