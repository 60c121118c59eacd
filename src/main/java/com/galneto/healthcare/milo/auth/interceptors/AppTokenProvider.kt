/*
 * Returns a usable app token, preferring the cached one from AuthUtil and falling back to
 * AppTokenFetcher. The whole check-and-fetch runs under one shared lock, so concurrent callers
 * wait instead of fetching in parallel. A cached token inside the refresh window triggers a fetch,
 * but it is kept if that fetch fails. A missing or expired cached token is replaced by whatever
 * the fetch returns, possibly null.
 */
package com.galneto.healthcare.milo.auth.interceptors

import com.galneto.healthcare.milo.auth.account.AppToken
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import java.text.DateFormat
import java.util.Date
import timber.log.Timber

/**
 * Takes care of retrieving a valid app token.
 *
 * It retrieves the cached token or fetches a new one.
 */
internal class AppTokenProvider(
    private val appTokenFetcher: AppTokenFetcher,
    private val authUtil: AuthUtil,
    private val appTokenValidator: AppTokenValidator
) {

    constructor() : this(AppTokenFetcher(), AuthUtil(), AppTokenValidator())

    fun getValidAppToken(): AppToken? {
        return getValidAppTokenSynchronized()
    }

    private fun getValidAppTokenSynchronized(): AppToken? {
        synchronized(Lock) {
            var appToken: AppToken? = authUtil.appToken
            // An expired cached token is dropped here so that it takes the fetch path below.
            appToken = appToken.takeIf { !appTokenValidator.isExpired(it) }

            appToken = if (appToken != null) {
                if (appTokenValidator.isRefreshNeeded(appToken)) {
                    // Falls back to the cached token, which is still unexpired, when the refresh
                    // returns null.
                    appToken = appTokenFetcher.fetchAppToken() ?: appToken
                }
                appToken?.let {
                    val refreshTime = DateFormat.getDateTimeInstance().format(
                        appTokenValidator.refreshNeededAfterMillis(it).let { Date(it) }
                    )
                    val expiresTime = DateFormat.getDateTimeInstance().format(
                        it.expiresAt.let { Date(it) }
                    )
                    Timber.d(
                        "App token needs refresh after: %s, expires at: %s",
                        refreshTime,
                        expiresTime
                    )
                }
                appToken
            } else {
                appTokenFetcher.fetchAppToken()
            }
            return appToken
        }
    }

    /**
     * A single object shared by every AppTokenProvider instance, so the lock spans all of them.
     */
    private object Lock
}
