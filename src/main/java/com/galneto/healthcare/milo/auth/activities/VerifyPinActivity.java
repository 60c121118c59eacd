/*
 * Checks the user's PIN, or optionally a biometric, and finishes with RESULT_OK once unlocked.
 * Each digit change from PinEntry reaches onPinEntryChanged, and a complete entry is compared with
 * the stored salt and hash. A match starts a session through startNewSessionAndFinish. A miss
 * counts an attempt and, after a delay, the handler resets the entry. The biometric path builds a
 * BiometricPrompt whose callbacks run through the same handler, and it accepts success only if the
 * returned cipher still works. The flag askToEnableBiometric, set when the key is found invalid,
 * makes the next correct PIN open EnableBiometricDialogFragment, and dismissing that dialog
 * finishes the unlock.
 */
package com.galneto.healthcare.milo.auth.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import com.galneto.healthcare.milo.auth.MiloAuthApplication;
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication;
import com.galneto.healthcare.milo.auth.R;
import com.galneto.healthcare.milo.auth.exceptions.NoMoreAttemptsException;
import com.galneto.healthcare.milo.auth.fragments.EnableBiometricDialogFragment;
import com.galneto.healthcare.milo.auth.helpers.AuthUtil;
import com.galneto.healthcare.milo.auth.helpers.BiometricKey;
import com.galneto.healthcare.milo.auth.helpers.BiometricKey.KeyStatus;
import com.galneto.healthcare.milo.auth.helpers.BiometricUtil;
import com.galneto.healthcare.milo.auth.helpers.WeakReferenceHandler;
import com.galneto.healthcare.milo.auth.helpers.analytics.AnalyticsHelper;
import com.galneto.healthcare.milo.auth.helpers.analytics.BiometricAnalytics;
import com.galneto.healthcare.milo.auth.helpers.pin.PinEntry;
import com.galneto.healthcare.milo.auth.helpers.pin.PinUtil;
import com.galneto.healthcare.milo.auth.revoke.RevokeIdentifier;

import java.util.concurrent.Executor;

import javax.crypto.IllegalBlockSizeException;

import timber.log.Timber;

/**
 * Listens to PinEntry for digit changes and to the enable-biometric dialog, whose dismissal
 * completes the unlock.
 */
public class VerifyPinActivity extends PinBaseActivity
    implements PinEntry.OnPinEntryListener, EnableBiometricDialogFragment.OnDismissListener {

    /**
     * Serves two jobs: it delivers the delayed reset after a wrong PIN, and it is the executor for
     * biometric callbacks.
     */
    private final Handler handler = new PinEntryCompletedHandler(this);
    /**
     * Set only from EXTRAS_VERIFY_BEFORE_SET in onCreate. While true, a valid session is not
     * reused and the biometric button stays hidden, so the current PIN must be typed.
     */
    private boolean verifyBeforeSet = false;
    /**
     * Set when the biometric key is INVALID or fails during unlock. It makes the next correct PIN
     * ask about re-enabling biometrics instead of finishing directly.
     */
    private boolean askToEnableBiometric = false;
    /**
     * Stays null until showBiometricPrompt first runs, so onResume only cancels a prompt that was
     * actually created.
     */
    private BiometricPrompt biometricPrompt;

    /**
     * Its status (EMPTY, INVALID, ERROR or valid) decides whether biometric unlock is offered, and
     * it supplies the CryptoObject for the prompt.
     */
    private BiometricKey biometricKey = new BiometricKey();
    private BiometricManager biometricManager;
    public static final String EXTRAS_VERIFY_BEFORE_SET = "verify_before_set";
    public static final String EXTRAS_PROMPT_BIOMETRIC_IMMEDIATELY =
        "prompt_biometric_immediately";

    private PinUtil pinUtil;
    /**
     * Read during field initialization, so MiloAuthBaseApplication.instance must already be set
     * before this activity is constructed.
     */
    private final MiloAuthBaseApplication app = MiloAuthBaseApplication.instance;
    private final AnalyticsHelper analyticsHelper = app.getAnalyticsHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializePinEntry();

        pinUtil = new PinUtil(this);
        biometricManager = BiometricManager.from(this);

        Bundle extrasBundle = getIntent().getExtras();
        // The extras pick one of two modes. Verify-before-set asks for the current PIN and hides
        // log-off; otherwise log-off is shown and the biometric prompt may open at once.
        if (extrasBundle != null && extrasBundle.getBoolean(EXTRAS_VERIFY_BEFORE_SET, false)) {
            showStatusInfo(R.string.enter_current_pin);
            verifyBeforeSet = true;
            logOffButton.setVisibility(View.INVISIBLE);
        } else {
            if (extrasBundle != null
                && extrasBundle.getBoolean(EXTRAS_PROMPT_BIOMETRIC_IMMEDIATELY, false)) {
                // Only opened here when the caller asked for it; otherwise the user taps the
                // biometric button set up in onResume.
                initBiometricUnlock();
            }
            logOffButton.setVisibility(View.VISIBLE);
        }
        MiloAuthBaseApplication.instance.getMiloAuthAnalytics().trackVerifyPinScreen();
    }

    /**
     * Acts only if the user opted in. When biometrics cannot be used, the opt-in is cleared so
     * later checks treat it as off. An error is shown only when the cause is that no biometric is
     * enrolled.
     */
    private void initBiometricUnlock() {
        if (authUtil.getUseBiometric()) {
            if (BiometricUtil.canBeUsed(biometricManager)) {
                checkBiometricKeyAndShowPrompt();
            } else {
                authUtil.setUseBiometric(false);
                if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                    showStatusError(R.string.biometric_not_enrolled_error);
                }
            }
        }
    }

    private void checkBiometricKeyAndShowPrompt() {
        if (biometricKey.isKeyValid()) {
            showBiometricPrompt();
        } else {
            showInvalidKeyError();
        }
    }

    private void showInvalidKeyError() {
        //You may only call this when other methods have checked if the key is invalid
        KeyStatus keyStatus = biometricKey.getKeyStatus();
        showBiometricKeyError(keyStatus);
        // Only an INVALID key arms the re-enable dialog; EMPTY and ERROR just show their message.
        if (keyStatus == KeyStatus.INVALID) {
            askToEnableBiometric = true;
        }
    }

    @SuppressLint("NewApi")
    private void setupBiometricButton() {

        // The button is hidden if any of three things holds: the verify-before-set flow,
        // biometrics turned off or unusable, or a key that is not valid.
        if (verifyBeforeSet || !isBiometricUnlockEnabled() || !biometricKey.isKeyValid()) {
            disableBiometricButton();
        } else {
            enableBiometricButton();
        }
    }

    private void disableBiometricButton() {
        biometricButton.setVisibility(View.INVISIBLE);
        // Removing the listener keeps a hidden button from still opening the prompt.
        biometricButton.setOnClickListener(null);
    }

    private void enableBiometricButton() {
        biometricButton.setVisibility(View.VISIBLE);
        biometricButton.setOnClickListener(view -> showBiometricPrompt());
    }

    private boolean isBiometricUnlockEnabled() {
        return authUtil.getUseBiometric() && BiometricUtil.canBeUsed(biometricManager);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If there is an active, verified session, just continue.
        // A valid session is not reused while verifying before set, because that flow must confirm
        // the current PIN.
        if (pinUtil.isPinSet() && pinUtil.hasValidSession() && !verifyBeforeSet) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            // The button and any open prompt are checked again on every resume, so a key status
            // that changed while paused takes effect here.
            setupBiometricButton();
            if (isBiometricUnlockEnabled()) {
                hideBiometricPromptIfKeyIsNotValid();
            }
        }
    }

    private void hideBiometricPromptIfKeyIsNotValid() {
        // Cancels a prompt already on screen if its key stopped being valid, then shows why.
        if (biometricPrompt != null && !biometricKey.isKeyValid()) {
            biometricPrompt.cancelAuthentication();
            showInvalidKeyError();
        }
    }

    private void initializePinEntry() {
        pinEntry = new PinEntry();
        pinEntry.setOnPinEntryListener(this);
        // Starts with zero filled boxes; it also runs after each wrong PIN to clear the entry.
        updatePinBoxViews(0);
    }

    @Override
    public void onPinEntryChanged(int pinLength, boolean complete) {
        updatePinBoxViews(pinLength);

        if (complete) {
            // Input stays disabled until the handler re-enables it after a wrong PIN; on success
            // the activity finishes instead.
            setInputEnabled(false);
            if (verifyPinEntry()) {
                if (BiometricUtil.canBeUsed(biometricManager)) {
                    if (askToEnableBiometric) {
                        new EnableBiometricDialogFragment().show(
                            getSupportFragmentManager(), "EnableBiometricDialogFragment"
                        );
                    } else {
                        // Creates the key only on first use, when the user has opted in and the
                        // status is EMPTY.
                        if (authUtil.getUseBiometric() && biometricKey.getKeyStatus() == KeyStatus.EMPTY) {
                            biometricKey.createKey();
                        }
                        startNewSessionAndFinish();
                    }
                } else {
                    startNewSessionAndFinish();
                }

                // These events are still logged even though finish was already called, because
                // finish does not end this method.
                analytics.trackPinVerified();
                analyticsHelper.logEvent("pin_unlocked_with_pin");
            } else {
                analyticsHelper.logEvent("pin_error_wrong_pin");
                try {
                    // Returns the count shown to the user, or throws once no attempts remain. For
                    // example, a return of 1 picks the singular message.
                    int attempts = pinUtil.makeVerifyAttempt();
                    showStatusError(getTryAgainMessage(attempts));
                    // After PIN_WAIT_AFTER_INPUT, the handler clears the entry and re-enables
                    // input; the message code 0 is not inspected.
                    handler.sendEmptyMessageDelayed(0, PIN_WAIT_AFTER_INPUT);
                } catch (NoMoreAttemptsException noMoreAttemptsException) {
                    Toast.makeText(this, R.string.incorrect_pin_too_many_failed_attempts, Toast.LENGTH_SHORT).show();

                    ((MiloAuthApplication) getApplication())
                        .accessRevoked(RevokeIdentifier.INCORRECT_PIN_TOO_MANY_FAILED_ATTEMPTS);

                    // The counter is reset after access is revoked, so a later PIN setup starts
                    // with a full set of attempts.
                    pinUtil.resetAttempts();

                    analytics.trackTooManyAttempts();
                    finish();
                }
            }
        }
    }

    /**
     * Resets attempts, refreshes the session and records that the PIN was used, all before
     * reporting RESULT_OK. The zero transition after finish suppresses the closing animation.
     */
    private void startNewSessionAndFinish() {
        pinUtil.resetAttempts();
        pinUtil.updateSession();
        pinUtil.setPrefsPinActivatedForApp();

        AuthUtil.Companion.setUserData(
            this, "prefs_is_session_ever_unlocked", Boolean.toString(true));

        setResult(Activity.RESULT_OK);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * With attempts of 3, the plural resource is formatted with 3; only exactly 1 uses the
     * singular text.
     */
    private String getTryAgainMessage(int attempts) {
        if (attempts == 1) {
            return getString(R.string.incorrect_pin_one_attempt);
        } else {
            return String.format(getString(R.string.incorrect_pin_n_attempts), attempts);
        }
    }

    private boolean verifyPinEntry() {
        byte[] expectedSalt = pinUtil.getPinSalt();
        byte[] expectedHash = pinUtil.getPinHash();
        // A missing salt or hash counts as a wrong PIN, so it also uses up an attempt.
        if (expectedSalt.length == 0 || expectedHash.length == 0) {
            Timber.w("Salt or hash is missing, unable to verify pin.");
            return false;
        }
        return PinUtil.verifyPin(pinEntry.getBuffer(), expectedSalt, expectedHash);
    }

    @RequiresPermission(Manifest.permission.USE_BIOMETRIC)
    private void showBiometricPrompt() {
        // Callbacks are posted to the activity's handler rather than run on the thread that
        // delivers them.
        Executor executor = handler::post;
        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode,
                @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Hardware and enrollment errors turn off biometrics for good. Cancel is shown as
                // info, and timeouts and lockouts as errors. Codes not listed, such as the
                // negative button, show nothing but are still logged.
                switch (errorCode) {
                    case BiometricPrompt.ERROR_HW_NOT_PRESENT:
                    case BiometricPrompt.ERROR_HW_UNAVAILABLE:
                    case BiometricPrompt.ERROR_NO_BIOMETRICS:
                    case BiometricPrompt.ERROR_NO_SPACE:
                    case BiometricPrompt.ERROR_VENDOR:
                    case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                        showStatusErrorAndDisableBiometric(
                            R.string.biometric_unlock_permanent_error
                        );
                        break;
                    case BiometricPrompt.ERROR_CANCELED:
                        showStatusInfo(R.string.biometric_unlock_canceled);
                        break;
                    case BiometricPrompt.ERROR_TIMEOUT:
                    case BiometricPrompt.ERROR_UNABLE_TO_PROCESS:
                        showStatusError(R.string.biometric_unlock_failed);
                        break;
                    case BiometricPrompt.ERROR_LOCKOUT:
                        showStatusError(R.string.biometric_unlock_lockout);
                        break;
                    case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                        showStatusError(R.string.biometric_unlock_permanent_lockout);
                        break;
                }

                analyticsHelper.logEvent(
                    "pin_biometric_" + BiometricAnalytics.errorCodeToString(errorCode));
            }

            @Override
            public void onAuthenticationSucceeded(
                @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                verifyBiometricUnlock(result);
            }
        };

        biometricPrompt = new BiometricPrompt(VerifyPinActivity.this,
            executor, authenticationCallback);

        BiometricPrompt.CryptoObject cipherObject = biometricKey.getCipherObject();
        // Without a CryptoObject from the key, no prompt is shown and only the error appears.
        if (cipherObject != null) {
            BiometricPrompt.PromptInfo promptInfo =
                new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getGreetingText(authUtil.employeeOrNull()))
                    .setNegativeButtonText(getText(R.string.use_pin))
                    .build();

            biometricPrompt.authenticate(promptInfo, cipherObject);
        } else {
            showStatusError(R.string.biometric_unlock_permanent_error);
        }
    }

    /**
     * Success counts only if the cipher returned by the prompt can complete an operation; a null
     * CryptoObject or cipher is handled by the generic failure branch.
     */
    private void verifyBiometricUnlock(@NonNull BiometricPrompt.AuthenticationResult result) {
        try {
            BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
            if (cryptoObject == null || cryptoObject.getCipher() == null) {
                throw new IllegalArgumentException("Empty crypto result");
            }
            // The output is discarded; only whether doFinal throws matters.
            cryptoObject.getCipher().doFinal("Secret".getBytes());
            // Authentication was successful
            analyticsHelper.logEvent("pin_unlocked_with_biometrics");
            startNewSessionAndFinish();
            analytics.trackVerifyWithBiometrics();
        } catch (IllegalBlockSizeException ex) { //if key is invalidated when unlocking, unlocking just
            showStatusError(R.string.biometric_unlock_invalid_key_error);  //fails, so inform the user that he needs to unlock
            askToEnableBiometric = true;                                  //with pin once and try again
            disableBiometricButton();
            Timber.e(ex);
        } catch (Exception ex) {
            showStatusErrorAndDisableBiometric(R.string.biometric_unlock_failed);
            Timber.e(ex);
        }
    }

    /**
     * A status not listed here, such as a valid key, shows no message.
     */
    private void showBiometricKeyError(KeyStatus keyStatus) {
        if (keyStatus == KeyStatus.EMPTY) {
            showStatusInfo(R.string.biometric_unlock_empty_key_error);
        } else if (keyStatus == KeyStatus.INVALID) {
            showStatusError(R.string.biometric_unlock_invalid_key_error);
        } else if (keyStatus == KeyStatus.ERROR) {
            showStatusError(R.string.biometric_unlock_permanent_error);
        }
    }

    /**
     * Clearing the opt-in means initBiometricUnlock and setupBiometricButton stop offering
     * biometrics until it is set again.
     */
    private void showStatusErrorAndDisableBiometric(int message) {
        showStatusError(message);
        authUtil.setUseBiometric(false);
        disableBiometricButton();
    }

    @Override
    public void onBiometricDialogDismiss() {
        // Either answer in the dialog ends with a new session and RESULT_OK.
        startNewSessionAndFinish();
    }

    /**
     * Runs the delayed reset after a wrong PIN, receiving the activity from WeakReferenceHandler.
     */
    private static class PinEntryCompletedHandler
        extends WeakReferenceHandler<VerifyPinActivity> {

        private PinEntryCompletedHandler(VerifyPinActivity context) {
            super(context);
        }

        @Override
        public void handleMessage(VerifyPinActivity activity, Message msg) {
            // Rebuilding PinEntry discards the wrong digits before input is allowed again.
            activity.initializePinEntry();
            activity.setInputEnabled(true);
        }
    }
}
