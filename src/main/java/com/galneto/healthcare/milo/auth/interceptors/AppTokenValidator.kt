/*
 * Judges an AppToken by comparing its expiresAt with the current time, with a refresh due a
 * configured padding before expiry. A null token counts as both expired and needing refresh.
 */
package com.galneto.healthcare.milo.auth.interceptors

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.account.AppToken
import com.galneto.healthcare.milo.auth.helpers.CurrentTimeProvider
import com.galneto.healthcare.milo.auth.helpers.SystemCurrentTimeProvider
import java.util.concurrent.TimeUnit

internal class AppTokenValidator(
    private val refreshPaddingMillis: Long,
    private val currentTimeProvider: CurrentTimeProvider
) {

    /**
     * The configured padding is read in seconds and converted to milliseconds.
     */
    constructor() : this(
        TimeUnit.SECONDS.toMillis(
            MiloAuthBaseApplication.instance.config.requireLong("milo_auth_app_token_refresh_padding")
        ),
        SystemCurrentTimeProvider()
    )

    init {
        if (refreshPaddingMillis < 0)
            throw IllegalArgumentException("refreshPaddingMillis must not be negative")
    }

    /**
     * Example: expiresAt 1_000_000 with padding 60_000 gives 940_000; from that instant
     * isRefreshNeeded is true, while isExpired stays false until 1_000_000.
     */
    fun refreshNeededAfterMillis(appToken: AppToken) = appToken.expiresAt - refreshPaddingMillis

    fun isRefreshNeeded(appToken: AppToken?): Boolean {
        return appToken?.run { refreshNeededAfterMillis(this) <= currentTimeProvider.currentTimeMillis } ?: true
    }

    fun isExpired(appToken: AppToken?): Boolean {
        return appToken?.run { expiresAt <= currentTimeProvider.currentTimeMillis } ?: true
    }
}
