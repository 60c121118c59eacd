package com.galneto.healthcare.milo.auth.helpers.analytics

import android.os.Bundle
import com.galneto.healthcare.audits.Audits
import com.galneto.healthcare.audits.domain.Action
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.helpers.AuthUtil

/**
 * Audit events are sent only when auditingEnabled is true and an access token is present.
 * Otherwise they are dropped without notice. Viewing a screen uses Action.READ, and user actions
 * use Action.EXECUTE.
 */
class MiloAuthAnalytics(private val authUtil: AuthUtil, private val auditingEnabled: Boolean) {

    companion object {
        private const val PASSCODE_BIOMETRIC_UNLOCK = "passcode_biometric_unlock"
    }

    fun trackSuccessfulLogin() {
        // The description keys and Dutch result texts are what ends up in the audit records, so
        // changing them changes the logged data.
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                description = "authent_authenticate_success",
                action = Action.EXECUTE,
                resultValue = "Verifieert via Medewerkerportaal",
                access_token = accessToken
            )
        }
    }

    fun trackSuccessfulWebLogin() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                description = "authent_web_login_success",
                action = Action.EXECUTE,
                resultValue = "Verifieert met gebruikersnaam en wachtwoord",
                access_token = accessToken
            )
        }
    }

    fun trackVerifyPinScreen() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                description = "passcode_enter_view",
                action = Action.READ,
                resultValue = "Bekijkt pincodescherm",
                access_token = accessToken
            )
        }
    }

    fun trackSetPinScreen() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                description = "passcode_set_view",
                action = Action.READ,
                resultValue = "Bekijkt scherm voor instellen pincode",
                access_token = accessToken
            )
        }
    }

    fun trackUnsafePinAlert() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                description = "passcode_enter_unsafe_alert",
                action = Action.READ,
                resultValue = "Bekijkt waarschuwing onveilige pincode",
                access_token = accessToken
            )
        }
    }

    fun trackUnsafePinAlertRestart() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                description = "passcode_enter_unsafe_button_yes",
                action = Action.EXECUTE,
                resultValue = "Tikt op Kies een veiligere pincode",
                access_token = accessToken
            )
        }
    }

    fun trackUnsafePinAlertProceed() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                description = "passcode_enter_unsafe_button_no",
                action = Action.EXECUTE,
                resultValue = "Tikt op Doorgaan met onveilige pincode",
                access_token = accessToken
            )
        }
    }

    fun trackPinSet() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                description = "passcode_set_pin",
                action = Action.EXECUTE,
                resultValue = "Stelt pincode in",
                access_token = accessToken
            )
        }
    }

    fun trackPinVerified() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                description = "passcode_enter_success",
                action = Action.EXECUTE,
                resultValue = "Verifieert pincode",
                access_token = accessToken
            )
        }
    }

    fun trackVerifyWithBiometrics() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                description = "passcode_biometric_success",
                action = Action.EXECUTE,
                resultValue = "Verifieert met biometrische identificatie",
                access_token = accessToken
            )
        }
    }

    fun trackLogOffTap() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                description = "passcode_enter_logout_button_tap",
                action = Action.EXECUTE,
                resultValue = "Tikt op Afmelden",
                access_token = accessToken
            )
        }
    }

    fun trackLogOffConfirmationScreen() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                description = "passcode_enter_logout_button_tap",
                action = Action.EXECUTE,
                resultValue = "Tikt op Afmelden",
                access_token = accessToken
            )
        }
    }

    fun trackLogOff() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                description = "passcode_enter_logout_confirm",
                action = Action.EXECUTE,
                resultValue = "Bevestigt het uitloggen",
                access_token = accessToken
            )
        }
    }

    fun trackTooManyAttempts() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                description = "passcode_enter_too_many_attempts",
                action = Action.EXECUTE,
                resultValue = "Voert te veel onjuiste pincodes in",
                access_token = accessToken
            )
        }
    }

    /**
     * Enabling and disabling share one description, so only resultValue tells them apart.
     */
    fun trackBiometricEnabled() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                description = PASSCODE_BIOMETRIC_UNLOCK,
                action = Action.EXECUTE,
                resultValue = "Schakelt biometrische verificatie in",
                access_token = accessToken
            )
        }
    }

    fun trackBiometricDisabled() {
        auditIfEnabledAndValidToken { accessToken ->
            Audits.logUserEvent(
                description = PASSCODE_BIOMETRIC_UNLOCK,
                action = Action.EXECUTE,
                resultValue = "Schakelt biometrische verificatie uit",
                access_token = accessToken
            )
        }
    }

    /**
     * Skips both auditingEnabled and the token check, so this is sent even without an access
     * token. It goes through the application instance's analyticsHelper rather than Audits.
     */
    fun trackWebLoginFinished(responseCode: Int) {
        val bundle = Bundle().apply {
            putInt("response_code", responseCode)
        }
        MiloAuthBaseApplication.getInstance().analyticsHelper.logEvent(
            "authent_web_login_finished",
            bundle
        )
    }

    /**
     * Reads the token on each call. With no token or no access token the block never runs, and
     * otherwise it runs once, synchronously.
     */
    private fun auditIfEnabledAndValidToken(block: (String) -> Unit) {
        if (auditingEnabled) {
            authUtil.appToken?.accessToken?.let { accessToken ->
                block(accessToken)
            }
        }
    }
}
