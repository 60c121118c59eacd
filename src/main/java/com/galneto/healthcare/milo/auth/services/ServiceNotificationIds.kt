/*
 * Distinct notification IDs, so one notification does not replace another.
 */
package com.galneto.healthcare.milo.auth.services

internal object ServiceNotificationIds {
    const val ACCESS_REVOKED_NOTIFICATION_ID = 1001
    const val REGISTRATION_NOTIFICATION_ID = 1002
    const val EMPLOYEE_NOTIFICATION_ID = 1003
    const val BIOMETRIC_NOTIFICATION_ID = 1004
}
