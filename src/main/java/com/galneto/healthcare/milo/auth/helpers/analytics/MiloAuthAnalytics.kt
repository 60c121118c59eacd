/*
 * Records user steps in login, PIN and logout flows as audit events through Audits.logUserEvent.
 * Each event has a fixed name, an Action (READ for viewing a screen or alert, EXECUTE for taps and
 * completed steps), a Dutch title and the current access token. Every audit method goes through
 * auditIfEnabledAndValidToken, so nothing is sent when auditing is off or AuthUtil holds no access
 * token, and such events are dropped without queueing. trackWebLoginFinished instead sends an
 * analytics event with no such checks.
 */
package com.galneto.healthcare.milo.auth.helpers.analytics

import android.os.Bundle
import com.galneto.healthcare.audits.Audits
import com.galneto.healthcare.audits.domain.Action
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.helpers.AuthUtil

/**
 * auditingEnabled is a val, so it stays fixed for the life of the instance.
 */
class MiloAuthAnalytics(private val authUtil: AuthUtil, private val auditingEnabled: Boolean) {

    companion object {
        private const val PASSCODE_BIOMETRIC_UNLOCK = "passcode_biometric_unlock"
    }

    fun trackSuccessfulLogin() {
        // The event names and Dutch titles are what ends up in the audit records, so
        // changing them changes the logged data.
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                name = "authent_authenticate_success",
                action = Action.EXECUTE,
                title = "Verifieert via Medewerkerportaal",
                accessToken = accessToken
            )
        }
    }

    /**
     * Kept apart from trackSuccessfulLogin by both name and title: this one records a
     * username-and-password login, and the other records a login through the employee portal.
     */
    fun trackSuccessfulWebLogin() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                name = "authent_web_login_success",
                action = Action.EXECUTE,
                title = "Verifieert met gebruikersnaam en wachtwoord",
                accessToken = accessToken
            )
        }
    }

    /**
     * Screen views use Action.READ. As with every audit here, a view reached before a token exists
     * leaves no record.
     */
    fun trackVerifyPinScreen() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                name = "passcode_enter_view",
                action = Action.READ,
                title = "Bekijkt pincodescherm",
                accessToken = accessToken
            )
        }
    }

    fun trackSetPinScreen() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                name = "passcode_set_view",
                action = Action.READ,
                title = "Bekijkt scherm voor instellen pincode",
                accessToken = accessToken
            )
        }
    }

    /**
     * The unsafe-PIN flow has three events: this alert view (READ), then one of the two button
     * taps below, whose names differ only in the _yes and _no suffix.
     */
    fun trackUnsafePinAlert() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                name = "passcode_enter_unsafe_alert",
                action = Action.READ,
                title = "Bekijkt waarschuwing onveilige pincode",
                accessToken = accessToken
            )
        }
    }

    /**
     * The _yes name goes with the title for choosing a safer PIN.
     */
    fun trackUnsafePinAlertRestart() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                name = "passcode_enter_unsafe_button_yes",
                action = Action.EXECUTE,
                title = "Tikt op Kies een veiligere pincode",
                accessToken = accessToken
            )
        }
    }

    /**
     * The _no name goes with the title for keeping the unsafe PIN.
     */
    fun trackUnsafePinAlertProceed() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                name = "passcode_enter_unsafe_button_no",
                action = Action.EXECUTE,
                title = "Tikt op Doorgaan met onveilige pincode",
                accessToken = accessToken
            )
        }
    }

    fun trackPinSet() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                name = "passcode_set_pin",
                action = Action.EXECUTE,
                title = "Stelt pincode in",
                accessToken = accessToken
            )
        }
    }

    fun trackPinVerified() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                name = "passcode_enter_success",
                action = Action.EXECUTE,
                title = "Verifieert pincode",
                accessToken = accessToken
            )
        }
    }

    /**
     * Records a successful biometric check, under a different name from the shared
     * passcode_biometric_unlock used for switching biometrics on or off.
     */
    fun trackVerifyWithBiometrics() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                name = "passcode_biometric_success",
                action = Action.EXECUTE,
                title = "Verifieert met biometrische identificatie",
                accessToken = accessToken
            )
        }
    }

    /**
     * The logout steps are logged as tap, confirmation view and confirm. Each records only while
     * auditing is on and AuthUtil still holds an access token.
     */
    fun trackLogOffTap() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                name = "passcode_enter_logout_button_tap",
                action = Action.EXECUTE,
                title = "Tikt op Afmelden",
                accessToken = accessToken
            )
        }
    }

    fun trackLogOffConfirmationScreen() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                name = "passcode_enter_logout_view",
                action = Action.READ,
                title = "Bekijkt scherm voor afmelden",
                accessToken = accessToken
            )
        }
    }

    /**
     * If the access token is already gone when this runs, the confirm event is dropped without any
     * error, so its order relative to any token clearing matters.
     */
    fun trackLogOff() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                name = "passcode_enter_logout_confirm",
                action = Action.EXECUTE,
                title = "Bevestigt het uitloggen",
                accessToken = accessToken
            )
        }
    }

    fun trackTooManyAttempts() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                name = "passcode_enter_too_many_attempts",
                action = Action.EXECUTE,
                title = "Voert te veel onjuiste pincodes in",
                accessToken = accessToken
            )
        }
    }

    /**
     * Enabling and disabling share one event name, so only the title tells them apart.
     */
    fun trackBiometricEnabled() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                name = PASSCODE_BIOMETRIC_UNLOCK,
                action = Action.EXECUTE,
                title = "Schakelt biometrische verificatie in",
                accessToken = accessToken
            )
        }
    }

    /**
     * Differs from trackBiometricEnabled only by the final title word, uit instead of in.
     */
    fun trackBiometricDisabled() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                name = PASSCODE_BIOMETRIC_UNLOCK,
                action = Action.EXECUTE,
                title = "Schakelt biometrische verificatie uit",
                accessToken = accessToken
            )
        }
    }

    /**
     * Unlike the audit methods, this ignores auditingEnabled and the token. It goes through the
     * analytics helper on the global application instance and passes the code under response_code.
     */
    fun trackWebLoginFinished(responseCode: Int) {
        val bundle = Bundle().apply {
            putInt("response_code", responseCode)
        }
        MiloAuthBaseApplication.instance.analyticsHelper.logEvent(
            "authent_web_login_finished",
            bundle
        )
    }

    /**
     * Reads the flag first, then the nullable appToken and its accessToken. block runs once,
     * synchronously, only when both are present. Example: with auditing on but no appToken,
     * nothing is logged and no error is raised.
     */
    private fun auditIfEnabledAndValidToken(block: (String) -> Unit) {
        if (auditingEnabled) {
            authUtil.appToken?.accessToken?.let { accessToken ->
                block(accessToken)
            }
        }
    }
}
