package com.galneto.healthcare.milo.auth.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.galneto.healthcare.milo.auth.MiloAuthApplication;
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication;
import com.galneto.healthcare.milo.auth.R;
import com.galneto.healthcare.milo.auth.helpers.AuthUtil;
import com.galneto.healthcare.milo.auth.helpers.MiloFcmWorker;
import com.galneto.healthcare.milo.auth.helpers.analytics.AnalyticsHelper;
import com.galneto.healthcare.milo.auth.helpers.pin.PinUtil;
import com.galneto.healthcare.milo.auth.sync.EmployeeFetchWorker;

import timber.log.Timber;

/**
 * When starting, this Activity will perform necessary checks and updates, retrieve
 * initial required data from the Milo server, if necessary authenticate and setup
 * the user, and finally launch the app's main entry point depending on what's required.
 * <p>
 * In order for this Activity to work properly, when you override this class you need to...
 * - add it to your AndroidManifest.xml file as the launcher. In that case usually "MainActivity".
 * - implement a main Activity that is launched when this Activity is finished or any of the above steps are completed
 */
public abstract class WelcomeActivity extends AppCompatActivity implements SkipPinVerification {

    /**
     * These codes must stay distinct because onActivityResult dispatches on them.
     */
    private static final int REQUEST_CODE_GOOGLE_PLAY_SERVICES = 0;
    private static final int REQUEST_CODE_AUTH_USER_CODE = 1;
    private static final int REQUEST_CODE_SET_PIN = 2;

    private final MiloAuthApplication app = MiloAuthBaseApplication.instance;
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app.checkBaseUrlChanged();
        setContentView(getContentViewResource());

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        AnalyticsHelper analyticsHelper = MiloAuthBaseApplication.instance.getAnalyticsHelper();
        int googleServicesAvailable = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // Without Play Services, initialize is not called here. It can only continue through the
        // resolution result.
        if (googleServicesAvailable != ConnectionResult.SUCCESS) {
            Timber.w("Google Play Services unavailable: %s",
                googleApiAvailability.getErrorString(googleServicesAvailable));

            Bundle extras = new Bundle();
            extras.putInt("error_code", googleServicesAvailable);
            analyticsHelper.logEvent("play_services_error", extras);

            // A null dialog means nothing is shown and initialization does not start.
            dialog = googleApiAvailability.getErrorDialog(
                this, googleServicesAvailable, REQUEST_CODE_GOOGLE_PLAY_SERVICES
            );
            if (dialog != null) {
                // Cancelling the dialog closes the activity instead of continuing.
                dialog.setOnCancelListener(dialogInterface -> finish());
                dialog.show();
            }
        } else {
            analyticsHelper.updatePlayServicesVersion();
            analyticsHelper.updateUserProperty("os_build_version", Build.ID);
            analyticsHelper.updateUserProperty("device_model", Build.MODEL);

            initialize(getIntent());
        }
    }

    protected int getContentViewResource() {
        return R.layout.welcome_screen;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is only created in onCreate, so after a pause it is not shown again.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_GOOGLE_PLAY_SERVICES:
                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                // Availability is checked again and resultCode is ignored. Only an actual install
                // or update lets startup continue.
                if (googleApiAvailability.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
                    Timber.e("Google Play services not available, user chose not to install or update it.");
                    finish();
                } else {
                    initialize(getIntent());
                }
                break;
            case REQUEST_CODE_AUTH_USER_CODE:
                if (resultCode != Activity.RESULT_OK) {
                    Timber.e("Authentication failed");
                    finish();
                } else {
                    initialize(getIntent());
                }
                break;
            case REQUEST_CODE_SET_PIN:
                if (resultCode == Activity.RESULT_OK) {
                    // The original launch intent is passed on after the PIN is set.
                    initializeAndFinish(getIntent());
                } else {
                    Timber.e("Setting PIN failed");
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * If user is not registered for this device, the user is asked to provide code from the authentication app
     * If user is registered and no PIN is set yet, the user is asked to set one
     * Finally, if user is authenticated, the app is initialized
     */
    protected void initialize(Intent intent) {
        AuthUtil authUtil = new AuthUtil();
        PinUtil pinUtil = new PinUtil(this);

        // Order matters: credentials first, then employee fetch and push registration, then the
        // PIN check.
        if (!authUtil.getHasCredentials()) {
            Intent authenticationActivity = new Intent(this, AuthUserCodeActivity.class);
            startActivityForResult(authenticationActivity, REQUEST_CODE_AUTH_USER_CODE);
        } else {
            if (authUtil.employeeOrNull() == null) {
                // The fetch is only queued, and only when no employee is stored. Startup does not
                // wait for it.
                EmployeeFetchWorker.Companion.enqueueEmployeeFetchWork(this);
            }

            // Runs on every initialize that has credentials.
            new MiloFcmWorker().register(this);

            // prompt user to set a PIN, if one is not already set
            if (!pinUtil.isPinSet()) {
                Intent setPinIntent = new Intent(this, SetPinActivity.class)
                    .putExtra("must-explain", true);
                startActivityForResult(setPinIntent, REQUEST_CODE_SET_PIN);
            } else {
                initializeAndFinish(intent);
            }
        }
    }

    private void initializeAndFinish(Intent intent) {
        onInitialized(intent);
        // Subclasses can override finishAfterInitialization to keep this activity open.
        if (finishAfterInitialization()) {
            finish();
        }
    }

    /**
     * Displays an alert dialog
     */
    public void showAlert(Context context, @StringRes int title, @StringRes int message, final Intent intent) {
        // The dialog cannot be cancelled. Continue always finishes, ignoring
        // finishAfterInitialization.
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.continue_button, (dialog, which) -> {
                onInitialized(intent);
                finish();
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
    }

    /**
     * @return True if this activity should finish after initialization, false otherwise.
     */
    protected boolean finishAfterInitialization() {
        return true;
    }

    /**
     * This function is called after authentication, once a user PIN is set,
     * and before this activity is finished.
     * <p>This gives the developer a chance to:
     * - check any other permissions such as GPS, and alert the user if necessary
     * - launch any other activities before launching the main activity,
     * such as for "What's new in this version"
     */
    protected abstract void onInitialized(Intent intent);
}
