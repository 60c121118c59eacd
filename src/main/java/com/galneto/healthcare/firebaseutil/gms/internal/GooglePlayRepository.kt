package com.galneto.healthcare.firebaseutil.gms.internal

import android.app.Activity
import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

internal class GooglePlayRepository(private val context: Context) {
    /**
     * Checks whether Google Play services (GMS) are available.
     *
     * @param showErrorDialogOnUnavailability Shows an error dialog when GMS are not available when
     * this is set to true.
     */
    fun isGooglePlayServicesAvailable(showErrorDialogOnUnavailability: Boolean = true): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context)

        // The availability result is returned unchanged whether or not a dialog is shown.
        return (resultCode == ConnectionResult.SUCCESS).also {
            // The dialog is offered only when services are unavailable, the caller asked for it,
            // and the user can resolve the error.
            if (!it && showErrorDialogOnUnavailability && googleApiAvailability.isUserResolvableError(
                    resultCode
                )
            ) {
                // An error dialog needs an Activity; with any other context nothing is shown and
                // false is still returned.
                if (context is Activity) {
                    googleApiAvailability.getErrorDialog(
                        context,
                        resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST
                    )?.show()
                }
            }
        }
    }
}

/**
 * Request code the error dialog reports back to the Activity once resolution finishes.
 */
const val PLAY_SERVICES_RESOLUTION_REQUEST = 9_000
