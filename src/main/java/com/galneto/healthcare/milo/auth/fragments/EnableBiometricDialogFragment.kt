package com.galneto.healthcare.milo.auth.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.R
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.services.BiometricKeyService

/**
 * Dialog to ask the user to enable biometric authentication.
 *
 * If the user chooses to enable biometric authentication, the key creation for all
 * installed ONS apps is requested.
 */
class EnableBiometricDialogFragment : DialogFragment() {
    /**
     * Callback for Biometric dialog dismisses
     */
    interface OnDismissListener {
        /**
         * is called when dialog is dismissed
         */
        fun onBiometricDialogDismiss()
    }

    /**
     * Only the positive button sets this. Back, outside taps and "no" leave it false. It is a
     * plain field, so recreation resets it.
     */
    private var useBiometric = false

    /**
     * Both buttons close the dialog by default, which triggers onDismiss. The empty negative
     * handler therefore needs no code.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.enable_biometric_unlock_title)
        .setMessage(R.string.enable_biometric_unlock_message)
        .setIcon(R.drawable.ic_biometric_black_24dp)
        .setNegativeButton(
            R.string.no,
        ) { _, _ -> }
        .setPositiveButton(R.string.yes) { _, _ ->
            useBiometric = true
        }
        .create()

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Written on every dismiss, so declining stores false and overwrites any earlier choice.
        AuthUtil().useBiometric = useBiometric
        // Keys are requested for the installed ONS apps only after the user has agreed.
        if (useBiometric) {
            val application = MiloAuthBaseApplication.instance
            application.miloAuthAnalytics.trackBiometricEnabled()
            BiometricKeyService.requestKeyCreationForAllInstalledOnsApps(
                application,
            )
        }
        (activity as OnDismissListener?)?.onBiometricDialogDismiss()
    }

    companion object {
        const val TAG = "EnableBiometricDialogFragment"
    }
}
