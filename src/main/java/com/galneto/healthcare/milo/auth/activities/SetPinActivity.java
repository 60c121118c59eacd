/*
 * Lets the user choose a new PIN in two passes on the shared keypad: a first entry checked by
 * SafePinChecker, then a confirmation that must match it. On a match, the PIN is salted and
 * derived into a key that is stored through PinUtil. The session and app flag are then updated
 * before an optional biometric offer or finishing with RESULT_OK. A WeakReferenceHandler runs
 * delayed messages that start a fresh PinEntry, re-enable the keypad and set the prompt. On
 * creation it may first launch the explanation screen or a verification of the existing PIN, and
 * it finishes if either does not return RESULT_OK.
 */
package com.galneto.healthcare.milo.auth.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.fragment.app.DialogFragment;

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication;
import com.galneto.healthcare.milo.auth.R;
import com.galneto.healthcare.milo.auth.fragments.EnableBiometricDialogFragment;
import com.galneto.healthcare.milo.auth.helpers.BiometricKey;
import com.galneto.healthcare.milo.auth.helpers.BiometricUtil;
import com.galneto.healthcare.milo.auth.helpers.WeakReferenceHandler;
import com.galneto.healthcare.milo.auth.helpers.analytics.AnalyticsHelper;
import com.galneto.healthcare.milo.auth.helpers.pin.PinEntry;
import com.galneto.healthcare.milo.auth.helpers.pin.PinUtil;
import com.galneto.healthcare.milo.auth.helpers.pin.SafePinChecker;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;

import timber.log.Timber;

/**
 * The PIN code setting screen.
 * <p/>
 * This activity always returns {@link Activity#RESULT_OK} if the entered PIN code was accepted by the user,
 * {@link Activity#RESULT_CANCELED} otherwise.
 */
public class SetPinActivity extends PinBaseActivity implements PinEntry.OnPinEntryListener, EnableBiometricDialogFragment.OnDismissListener {

    private static final String TAG = "SetPinActivity";

    /**
     * Boolean intent extra; when true, ExplainPinActivity is shown before entry starts.
     */
    public static final String EXTRAS_MUST_EXPLAIN = "must-explain";

    /**
     * Our handler class
     */
    private final Handler handler = new PinEntryCompletedHandler(this);

    /**
     * The backing security utility
     */
    private PinUtil pinUtil;

    /**
     * The entered PIN (first entry) before confirmation.
     */
    private PinEntry firstEntry;

    /**
     * Flag indicating whether this is the confirmation or the entry step.
     */
    private boolean confirmation = false;
    /**
     * Cleared when an existing PIN must be verified first, so the biometric offer appears only
     * when no PIN was set before.
     */
    private boolean askToEnableBiometrics = true;
    private BiometricKey biometricKey = new BiometricKey();

    /**
     * The application instance and its analytics helper to track events.
     */
    private final MiloAuthBaseApplication app = MiloAuthBaseApplication.instance;
    private final AnalyticsHelper analyticsHelper = app.getAnalyticsHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The entry is set up before the explanation or verification screen is launched, so
        // pinEntry is not null once the keys can be tapped.
        initializePinEntry();
        showStatusInfo(R.string.enter_new_pin);

        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }

        pinUtil = new PinUtil(this);

        Bundle extras = getIntent().getExtras();
        // The explanation extra takes precedence over an existing PIN, and the set-PIN screen is
        // tracked only when neither applies.
        if (extras != null && extras.getBoolean(EXTRAS_MUST_EXPLAIN, false)) {
            Intent intent = new Intent(this, ExplainPinActivity.class);
            startActivityForResult(intent, REQUEST_CODE_EXPLAIN_PIN);
        } else if (pinUtil.isPinSet()) {
            // Set before launching verification so onResume does not finish this screen just
            // because a PIN already exists.
            requestVerifyPin = true;
            askToEnableBiometrics = false;
            Intent intent = new Intent(this, VerifyPinActivity.class);
            intent.putExtra("verify_before_set", true);
            startActivityForResult(intent, REQUEST_CODE_VERIFY_PIN);
        } else {
            analytics.trackSetPinScreen();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A PIN already present on resume ends this screen with RESULT_OK, unless the existing PIN
        // is being verified for a change.
        if (new PinUtil(this).isPinSet() && !requestVerifyPin) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A declined explanation or a failed verification ends this screen without setting a
        // result, so the caller gets the default RESULT_CANCELED.
        if ((requestCode == REQUEST_CODE_EXPLAIN_PIN || requestCode == REQUEST_CODE_VERIFY_PIN) && resultCode != Activity.RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Initializes the PIN entry process.
     */
    private void initializePinEntry() {
        // A fresh PinEntry is created each time; the previous one may still be held as firstEntry.
        pinEntry = new PinEntry();
        pinEntry.setOnPinEntryListener(this);
        updatePinBoxViews(0);
    }

    @Override
    public void onPinEntryChanged(int currentPinLength, boolean pinComplete) {
        updatePinBoxViews(currentPinLength);
        if (pinComplete) {

            // The keypad is disabled for every complete entry and is re-enabled only by a handler
            // message.
            setInputEnabled(false);

            // There are three cases. A matching confirmation stores the PIN. A differing
            // confirmation restarts from the first step after PIN_WAIT_AFTER_INPUT. A first entry
            // is checked for safety before moving to confirmation.
            if (confirmation && pinEntry.equalsBuffer(firstEntry)) {
                storePinEntry();

                pinUtil.updateSession();
                pinUtil.setPrefsPinActivatedForApp();
                analytics.trackPinSet();

                // Biometrics are offered only when the device supports them, a biometric key can
                // be created, and no existing PIN was verified first; otherwise the screen
                // finishes at once.
                if (BiometricUtil.canBeUsed(BiometricManager.from(this)) && biometricKey.canBeCreated() && askToEnableBiometrics) {
                    showBiometricAlert();
                } else {
                    setResultAndFinish();
                }
            } else if (confirmation) {
                Toast.makeText(this, R.string.confirmation_did_not_match, Toast.LENGTH_SHORT).show();
                // Resetting confirmation makes the next complete entry a new first entry; the old
                // firstEntry is replaced once that entry is accepted.
                confirmation = false;
                handler.sendEmptyMessageDelayed(PIN_MISMATCH, PIN_WAIT_AFTER_INPUT);
            } else {

                // The buffer is checked as a String. For an unsafe PIN, the keypad stays disabled
                // while the alert is open.
                if (!SafePinChecker.INSTANCE.isSafe(new String(pinEntry.getBuffer()))) {
                    showUnsafePinAlert();
                    return;
                }
                showPinConfirmationScreen();
            }
        }
    }

    private void setResultAndFinish() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Keeps the current entry as firstEntry and detaches its listener, so only the new PinEntry
     * created by the PIN_CONFIRM message reports changes.
     */
    private void showPinConfirmationScreen() {
        // Prompt for confirmation
        firstEntry = pinEntry;
        firstEntry.setOnPinEntryListener(null);

        confirmation = true;
        handler.sendEmptyMessageDelayed(PIN_CONFIRM, PIN_WAIT_BEFORE_CONFIRMATION);
    }

    /**
     * Yes starts a new first entry after a short delay, and No accepts the PIN as entered and goes
     * to confirmation. The dialog is not cancelable, so one of the two buttons must be chosen.
     */
    public void showUnsafePinAlert() {
        analyticsHelper.logEvent("pin_enter_unsafe_alert");
        app.getMiloAuthAnalytics().trackUnsafePinAlert();
        new AlertDialog.Builder(this)
                .setTitle(R.string.unsafe_pin_alert_title)
                .setMessage(R.string.unsafe_pin_alert_message)
                .setCancelable(false)
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    showPinConfirmationScreen();
                    analyticsHelper.logEvent("pin_enter_unsafe_button_no");
                    analytics.trackUnsafePinAlertProceed();
                })
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    restartPinInput();
                    analyticsHelper.logEvent("pin_enter_unsafe_button_yes");
                    analytics.trackUnsafePinAlertRestart();
                })
                .show();
    }

    /**
     * Finishing is left to onBiometricDialogDismiss rather than done here.
     */
    private void showBiometricAlert() {
        DialogFragment dialog = new EnableBiometricDialogFragment();
        dialog.show(getSupportFragmentManager(), "EnableBiometricDialogFragment");
    }

    private void restartPinInput() {
        // Uses PIN_WAIT_BEFORE_CONFIRMATION as the delay, so the choose_safer_pin prompt appears
        // after the same 700 ms pause.
        handler.sendEmptyMessageDelayed(PIN_UNSAFE, PIN_WAIT_BEFORE_CONFIRMATION);
    }

    /**
     * Stores the current PIN code entry as the security information.
     */
    private void storePinEntry() {
        try {
            // A new salt is made for each stored PIN, and the encoded key derived from the buffer
            // and salt is stored as the hash with that salt. On a derivation exception the method
            // logs, reports to analytics and returns normally, so the caller's next steps still
            // run.
            byte[] salt = PinUtil.generateSalt(64);
            SecretKey key = PinUtil.createFromPin(pinEntry.getBuffer(), salt);
            byte[] hash = key.getEncoded();
            pinUtil.setPin(salt, hash);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            Timber.e(e, "Error storing PIN");
            analyticsHelper.saveException(e);
        }
    }

    /**
     * The message codes passed to sendEmptyMessageDelayed above.
     */
    private static final int PIN_CONFIRM = 0;
    private static final int PIN_MISMATCH = 1;
    private static final int PIN_UNSAFE = 2;

    /**
     * Request codes for onActivityResult; they share values with the message codes but are
     * compared only against requestCode.
     */
    private static final int REQUEST_CODE_EXPLAIN_PIN = 0;
    private static final int REQUEST_CODE_VERIFY_PIN = 1;

    /**
     * True only while an existing PIN is being verified before a change; onResume reads it.
     */
    private boolean requestVerifyPin = false;

    @Override
    public void onBiometricDialogDismiss() {
        // Set result and finish activity on dismiss of the fragment.
        setResultAndFinish();
    }

    /**
     * Handles the delayed messages for the activity held by WeakReferenceHandler. Every message
     * first swaps in a new PinEntry and re-enables the keypad. It then picks the prompt: confirm
     * the PIN, enter a new one after a mismatch, or choose a safer one.
     */
    private static class PinEntryCompletedHandler extends WeakReferenceHandler<SetPinActivity> {
        private PinEntryCompletedHandler(SetPinActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(SetPinActivity target, Message msg) {
            target.initializePinEntry();
            target.setInputEnabled(true);
            switch (msg.what) {
                case PIN_CONFIRM:
                    target.showStatusInfo(R.string.enter_confirmation_pin);
                    break;
                case PIN_MISMATCH:
                    target.showStatusInfo(R.string.enter_new_pin);
                    break;
                case PIN_UNSAFE:
                    target.showStatusInfo(R.string.choose_safer_pin);
                    break;
            }
        }
    }

}
