package com.galneto.healthcare.milo.auth

import android.content.SharedPreferences
import com.galneto.healthcare.milo.auth.helpers.analytics.AnalyticsHelper
import com.galneto.healthcare.milo.auth.revoke.RevokeIdentifier
import com.galneto.healthcare.milo.client.http.baseurl.BaseUrl

/**
 * What the auth module needs from the host app: configuration, client credentials, and callbacks
 * for access and base URL changes.
 */
interface MiloAuthApplication {
    fun getOAuthAppId(): String
    fun getSharedPreferences(): SharedPreferences
    fun getInitialBaseUrlFlavor(): BaseUrl.Flavor

    fun onBaseUrlChanged()

    fun isDevelopmentFlavor(): Boolean
    fun isProductionFlavor(): Boolean
    fun checkBaseUrlChanged(): Boolean
    fun onCleanData()
    fun accessGranted()
    fun otherAppGrantedAccess()
    fun accessRevoked(revokeIdentifier: RevokeIdentifier)
    fun getMiloClientId(): String
    fun getMiloClientSecret(): String
    fun getAnalyticsHelper(): AnalyticsHelper
    fun getUserAgent(): String
    fun getSmallIcon(): Int

    fun isStaging(): Boolean

    fun getEnableMiloAuthAudits(): Boolean

    fun getBaseUrl(): BaseUrl
    fun getGatewayBaseUrl(): BaseUrl

    /**
     * Renaming PREFERENCES selects a different preferences file, so values stored under the old
     * name would no longer be found.
     */
    companion object {
        /**
         * This is the extra's key. The value it carries is in seconds.
         */
        const val EXTRAS_INTERVAL_IN_SECONDS: String = "interval"
        const val EXTRAS_USER_CODE: String = "user_code"
        const val EXTRAS_RESULT_RECEIVER: String = "result_receiver"
        const val PREFERENCES = "preferences"
    }
}
