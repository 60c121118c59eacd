/*
 * Drives the authentication section of a preferences screen. It supplies the XML resource, keeps
 * the biometric switch's checked and visible state in line with the device and the stored setting,
 * and handles taps on the change-PIN, revoke and biometric entries. State is recomputed both when
 * the screen is built and on every resume, so returning from system settings or another activity
 * updates the switch. Taps on any other key return false, leaving them to the caller.
 */
package com.galneto.healthcare.milo.auth.preferences

import android.content.Context
import android.content.Intent
import androidx.biometric.BiometricManager
import androidx.fragment.app.FragmentManager
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.R
import com.galneto.healthcare.milo.auth.activities.RevokeAccessActivity
import com.galneto.healthcare.milo.auth.activities.SetPinActivity
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.helpers.BiometricKey
import com.galneto.healthcare.milo.auth.helpers.canBeUsed
import com.galneto.healthcare.milo.auth.services.BiometricKeyService
import com.galneto.healthcare.preferences.PreferencesHandler

class AuthPreferencesHandler(
    private val context: Context,
    private val fragmentManager: FragmentManager
) : PreferencesHandler {
    private val authUtil = AuthUtil()
    /**
     * Codes for which the switch is shown: biometrics can work, or the hardware works but nothing
     * is enrolled yet, so the user can still be led to enrol.
     */
    private val biometricAvailableCodes = listOf(
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED,
            BiometricManager.BIOMETRIC_SUCCESS
    )

    private val biometricManager = BiometricManager.from(context)
    private val app = MiloAuthBaseApplication.instance
    private val analyticsHelper = app.analyticsHelper
    private val analytics = app.miloAuthAnalytics
    private val biometricKey = BiometricKey()

    override val preferences = R.xml.auth_preferences

    override fun onPreferencesCreated(preferenceScreen: PreferenceScreen) = setupPreferencesState(preferenceScreen)

    override fun onResume(preferenceScreen: PreferenceScreen) = setupPreferencesState(preferenceScreen)

    private fun setupPreferencesState(preferenceScreen: PreferenceScreen) {
        val pref = preferenceScreen.findPreference<SwitchPreferenceCompat>(KEY_USE_BIOMETRIC)
        // Checked only when the stored flag is on and canBeUsed holds right now; a stored true
        // with biometrics since removed shows unchecked, and the stored flag is not changed here.
        pref?.isChecked = authUtil.useBiometric && biometricManager.canBeUsed()
        // Any other canAuthenticate result, such as missing hardware, hides the switch entirely.
        pref?.isVisible = biometricAvailableCodes.contains(biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK))
    }

    override fun onClick(preference: Preference): Boolean {
        return when (preference.key) {
            KEY_CHANGE_PIN -> {
                analyticsHelper.logEvent("prefs_change_pin")
                context.startActivity(Intent(context, SetPinActivity::class.java))
                true
            }
            KEY_REVOKE -> {
                analyticsHelper.logEvent("prefs_revoke")
                context.startActivity(Intent(context, RevokeAccessActivity::class.java))
                true
            }
            KEY_USE_BIOMETRIC -> {
                val switchPreference = preference as SwitchPreferenceCompat
                // The switch's isChecked is taken as the user's choice and saved only when both
                // the biometric manager and the key report they can be used.
                if (biometricManager.canBeUsed() && biometricKey.canBeCreated()) {
                    authUtil.useBiometric = switchPreference.isChecked

                    if (authUtil.useBiometric) {
                        analyticsHelper.logEvent("prefs_biometric_on")
                        analytics.trackBiometricEnabled()
                        // Enabling also asks BiometricKeyService to request key creation; turning
                        // the switch off only logs and tracks the change.
                        BiometricKeyService.requestKeyCreationForAllInstalledOnsApps(context)
                    } else {
                        analyticsHelper.logEvent("prefs_biometric_off")
                        analytics.trackBiometricDisabled()
                    }
                } else {
                    // When biometrics or the key are unavailable, the switch is forced back off
                    // and the stored flag cleared before the enrolment dialog is offered, so the
                    // switch does not stay on without a usable setup.
                    switchPreference.isChecked = false
                    authUtil.useBiometric = false
                    analyticsHelper.logEvent("prefs_biometric_enroll")

                    val dialog = EnrollBiometricDialogFragment()
                    dialog.show(fragmentManager, EnrollBiometricDialogFragment::class.simpleName)
                }
                // Every biometric tap returns true, whichever branch ran, marking the click as
                // handled.
                true
            }
            else -> false
        }
    }

    /**
     * These keys must match the keys in auth_preferences for findPreference and the when branches
     * to match.
     */
    private companion object {
        private const val KEY_CHANGE_PIN = "pref_change_pin"
        private const val KEY_REVOKE = "pref_revoke"
        private const val KEY_USE_BIOMETRIC = "pref_use_biometric"
    }
}
