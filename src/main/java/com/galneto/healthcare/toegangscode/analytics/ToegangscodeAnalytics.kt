/*
 * Records user interactions in two places: each log method except logTimeDrift first writes an
 * audit event through Audits with the current access token, but only while AuthUtil holds an app
 * token. It then always sends the same event name to Analytics. The private constants give the
 * audit entry and the analytics event the same name. logTimeDrift writes only to Analytics and
 * sends a coarse bucket label instead of the raw drift. The only state is the injected AuthUtil,
 * which is read again on every call.
 */
package com.galneto.healthcare.toegangscode.analytics

import com.galneto.healthcare.analytics.Analytics
import com.galneto.healthcare.audits.Audits
import com.galneto.healthcare.audits.domain.Action
import com.galneto.healthcare.milo.auth.helpers.AuthUtil

class ToegangscodeAnalytics constructor(private val authUtil: AuthUtil) {
    private companion object {

        @Deprecated("")
        const val TOKEN_VIEW: String = "token_view"

        @Deprecated("")
        const val TOKEN_CODE_TAP: String = "token_code_tap"

        @Deprecated("")
        const val ART_VIEW: String = "art_view"

        @Deprecated("")
        const val ART_DETAILS_VIEW: String = "art_details_view"

        @Deprecated("")
        const val DRIFTING_TIME: String = "drifting_time"

        @Deprecated("")
        const val NOTIFICATION_TOKEN: String = "notification_token"

        @Deprecated("")
        const val NOTIFICATION_TOKEN_OPEN_APP: String = "notification_token_open_app"

        @Deprecated("")
        const val SETTINGS_VIEW: String = "settings_view"
    }


    fun logPreferencesView(): Unit {
        // When appToken is null the audit entry is skipped, but the Analytics event below is still
        // sent.
        authUtil.appToken?.let {
            Audits.logUserEvent(SETTINGS_VIEW, Action.READ, "Bekijkt instellingen", accessToken = it.accessToken)
        }
        Analytics.logEvent(SETTINGS_VIEW)
    }

    fun logCodeScreenView(): Unit {
        authUtil.appToken?.let {
            Audits.logUserEvent(TOKEN_VIEW, Action.READ, "Bekijkt scherm met code", accessToken = it.accessToken)
        }
        Analytics.logEvent(TOKEN_VIEW)
    }

    fun logCodeCopied(): Unit {
        authUtil.appToken?.let {
            // The copy and open-from-notification events are audited as Action.EXECUTE, and the
            // view events as Action.READ.
            Audits.logUserEvent(TOKEN_CODE_TAP, Action.EXECUTE, "Kopieert toegangscode", accessToken = it.accessToken)
        }
        Analytics.logEvent(TOKEN_CODE_TAP)
    }

    fun logArtView(): Unit {
        authUtil.appToken?.let {
            Audits.logUserEvent(ART_VIEW, Action.READ, "Bekijkt kunstscherm", accessToken = it.accessToken)
        }
        Analytics.logEvent(ART_VIEW)
    }

    fun logArtDetailsView(): Unit {
        authUtil.appToken?.let {
            Audits.logUserEvent(ART_DETAILS_VIEW, Action.READ, "Bekijkt kunstinformatie", accessToken = it.accessToken)
        }
        Analytics.logEvent(ART_DETAILS_VIEW)
    }

    fun logCodeNotification(): Unit {
        authUtil.appToken?.let {
            Audits.logUserEvent(NOTIFICATION_TOKEN, Action.READ, "Bekijkt notificatie met code", accessToken = it.accessToken)
        }
        Analytics.logEvent(NOTIFICATION_TOKEN)
    }

    fun logAppOpenFromNotification(): Unit {
        authUtil.appToken?.let {
            Audits.logUserEvent(NOTIFICATION_TOKEN_OPEN_APP, Action.EXECUTE, "Opent applicatie vanuit notificatie", accessToken = it.accessToken)
        }
        Analytics.logEvent(NOTIFICATION_TOKEN_OPEN_APP)
    }

    /**
     * No audit entry is written here, so this works without an app token.
     */
    fun logTimeDrift(timeDriftSeconds: Long): Unit {
        val timeClass: String = classifyTimeDrift(timeDriftSeconds)
        Analytics.logEvent(
            DRIFTING_TIME,
            mapOf("drifting_time_value" to timeClass)
        )
    }

    /**
     * The first matching bound wins: 7 fails the checks for below 1 and below 5 and matches below
     * 10, giving "less-than-10s". Exactly 3600 gives "more-than-1h". Any negative drift matches
     * the first branch and gives "less-than-1s".
     */
    private fun classifyTimeDrift(timeDifference: Long): String = when {
        timeDifference < 1 -> "less-than-1s"
        timeDifference < 5 -> "less-than-5s"
        timeDifference < 10 -> "less-than-10s"
        timeDifference < 30 -> "less-than-30s"
        timeDifference < 60 -> "less-than-1min"
        timeDifference < 600 -> "less-than-10min"
        timeDifference < 3600 -> "less-than-1h"
        else -> "more-than-1h"
    }
}
