/*
 * Declares what a host application must provide to the auth code: app and client IDs and secret,
 * shared preferences, base URLs and flavor checks, an analytics helper, user agent and icon, and
 * callbacks for access granted, granted by another app, revoked, data cleaning and base URL
 * changes.
 */
package com.galneto.healthcare.milo.auth

import android.content.SharedPreferences
import com.galneto.healthcare.milo.auth.helpers.analytics.AnalyticsHelper
import com.galneto.healthcare.milo.auth.revoke.RevokeIdentifier
import com.galneto.healthcare.milo.client.http.baseurl.BaseUrl

interface MiloAuthApplication {
    val oAuthAppId: String
    val sharedPreferences: SharedPreferences
    fun getInitialBaseUrlFlavor(): BaseUrl.Flavor

    fun onBaseUrlChanged()

    fun isDevelopmentFlavor(): Boolean
    fun isProductionFlavor(): Boolean
    fun checkBaseUrlChanged(): Boolean
    fun onCleanData()
    fun accessGranted()
    fun otherAppGrantedAccess()
    fun accessRevoked(revokeIdentifier: RevokeIdentifier)
    val miloClientId: String
    val miloClientSecret: String
    val analyticsHelper: AnalyticsHelper
    val userAgent: String
    val smallIcon: Int

    val isStaging: Boolean

    val enableMiloAuthAudits: Boolean

    val baseUrl: BaseUrl
    val gatewayBaseUrl: BaseUrl

    /**
     * Fixed string keys; the EXTRAS_ keys name extras, so the sender and the reader must both use
     * these same constants.
     */
    companion object {
        const val EXTRAS_INTERVAL_IN_SECONDS: String = "interval"
        const val EXTRAS_USER_CODE: String = "user_code"
        const val EXTRAS_RESULT_RECEIVER: String = "result_receiver"
        const val PREFERENCES = "preferences"
    }
}
