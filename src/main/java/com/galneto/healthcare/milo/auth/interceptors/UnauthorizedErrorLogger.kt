/*
 * Reports a failed authorized request as a request_auth_failed analytics event. The event combines
 * the server error, the request path and the header size with the local credential state from
 * AuthUtil. Missing values are recorded as the string null. Any exception while building or
 * sending the event is caught and logged, so callers are never interrupted.
 */
package com.galneto.healthcare.milo.auth.interceptors

import android.os.Bundle
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.client.model.MiloServerErrorResponse
import okhttp3.Request
import timber.log.Timber

/**
 * Helper class to log authorization errors as analytics events.
 */
object UnauthorizedErrorLogger {
    /**
     * Log an error.
     */
    fun logError(request: Request?, response: MiloServerErrorResponse?) {
        try {
            val authUtil = AuthUtil()
            val authorizationHeader = request?.header("Authorization")

            val miloAuthApplication = MiloAuthBaseApplication.instance
            miloAuthApplication.analyticsHelper.logEvent(
                "request_auth_failed",
                Bundle().apply {
                    putString("server_error_code", response?.reasonCode ?: "null")
                    putString("path", request?.url?.encodedPath ?: "null")
                    putBoolean("has_credentials", authUtil.hasCredentials)
                    putString("mobile_revoke_reason", authUtil.lastRevokeReasonIdentifier ?: "null")
                    putString("server_error_action", response?.action ?: "null")
                    // Only the header's length is recorded, 0 when the header is absent.
                    putInt("auth_header_size", authorizationHeader?.length ?: 0)
                })
        } catch (t: Throwable) {
            Timber.e(t)
        }
    }
}
