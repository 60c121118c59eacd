/*
 * Shows an alert that asks the user to enrol biometrics and logs which button was pressed. The
 * positive button opens the system security settings, where enrolment happens outside the app; the
 * negative button dismisses. No result is sent back, so callers see a change only when they
 * re-read state, as AuthPreferencesHandler does on resume.
 */
package com.galneto.healthcare.milo.auth.preferences

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.R

class EnrollBiometricDialogFragment : DialogFragment() {

    private val analyticsHelper = MiloAuthBaseApplication.instance.analyticsHelper

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())

        return builder.setTitle(R.string.enroll_biometric_dialog_title)
            .setMessage(R.string.enroll_biometric_dialog_message)
            .setIcon(R.drawable.ic_biometric_black_24dp)
            .setPositiveButton(R.string.enroll_biometric_dialog_positive_button) { dialog, id ->
                analyticsHelper.logEvent("prefs_biometric_enroll_yes")
                startBiometricEnrollment()
            }
            .setNegativeButton(R.string.enroll_biometric_dialog_negative_button) { dialog, id ->
                analyticsHelper.logEvent("prefs_biometric_enroll_no")
                dismiss()
            }.create()
    }

    private fun startBiometricEnrollment() {
        // NEW_TASK lets the settings screen start in its own task, independent of this fragment's
        // activity.
        startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
