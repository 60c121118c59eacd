/*
 * Requests a new app token from the server using the stored device token and maps a successful
 * response body into an AppToken. The token is stored through AuthUtil only if it has not already
 * expired. A missing device token, a thrown call, an error response, an empty body or an expired
 * result all end in null. A missing device token also reports ACCOUNT_DATA_FAILURE to the
 * application before any network call is made.
 */
package com.galneto.healthcare.milo.auth.interceptors

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.account.AppToken
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.helpers.ErrorResponseHelper
import com.galneto.healthcare.milo.auth.helpers.authorizationHeaderString
import com.galneto.healthcare.milo.auth.revoke.RevokeIdentifier
import com.galneto.healthcare.milo.client.model.auth.mappers.MiloAppTokenMapper
import timber.log.Timber

/**
 * Responsible for retrieving app tokens from the server.
 */
internal class AppTokenFetcher {

    private val miloAuthApplication = MiloAuthBaseApplication.instance
    private val authUtil = AuthUtil()
    private val appTokenValidator = AppTokenValidator()
    private val appTokenMapper = MiloAppTokenMapper()

    fun fetchAppToken(): AppToken? {
        val deviceToken = authUtil.deviceToken
        if (deviceToken == null) {
            miloAuthApplication.accessRevoked(RevokeIdentifier.ACCOUNT_DATA_FAILURE)
            logDeviceTokenError()
            return null
        }
        val appTokenCall = miloAuthApplication.miloAPIClient.miloAuthAPI.getAppToken(
            miloAuthApplication.miloClientId,
            deviceToken.authorizationHeaderString()
        )
        // execute runs synchronously; runCatching turns a thrown exception into a failed Result,
        // which the chain below maps to null.
        val result = runCatching { appTokenCall.execute() }

        val token = result.takeIf { it.isSuccess }
            ?.getOrThrow()
            ?.let { response ->
                if (response.isSuccessful) {
                    response.body()?.let { body -> appTokenMapper.toAppToken(body) }
                } else {
                    // Non-2xx responses are handed to the error helper together with the original
                    // request and then treated as no token.
                    ErrorResponseHelper.handleErrorResponse(appTokenCall.request(), response)
                    null
                }
            }
        // isExpired treats null as expired, so every failed path also yields null here; a token
        // whose expiresAt is at or before now is discarded and never stored.
        return token.takeIf { !appTokenValidator.isExpired(it) }
            .also {
                if (it != null) {
                    authUtil.storeAppToken(it)
                    Timber.d("App token has been refreshed")
                } else {
                    Timber.e(Throwable("App token unavailable after attempting a refresh"))
                }
            }
    }

    private fun logDeviceTokenError() {
        // Only logs when the last recorded revoke reason matches ACCOUNT_DATA_FAILURE.
        Timber.takeIf {
            RevokeIdentifier.ACCOUNT_DATA_FAILURE.value == authUtil.lastRevokeReasonIdentifier
        }?.apply {
            val employeeId = authUtil.employeeOrNull()?.externalId
            val hasAppToken = authUtil.appToken != null
            e(RuntimeException("Empty device token, employeeId: $employeeId, app_token is null: $hasAppToken"))
        }
    }
}
