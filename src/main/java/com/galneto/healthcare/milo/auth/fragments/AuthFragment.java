package com.galneto.healthcare.milo.auth.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication;
import com.galneto.healthcare.milo.auth.activities.SetPinActivity;
import com.galneto.healthcare.milo.auth.activities.VerifyPinActivity;
import com.galneto.healthcare.milo.auth.helpers.AuthUtil;
import com.galneto.healthcare.milo.auth.helpers.pin.PinUtil;
import com.galneto.healthcare.milo.common.UpdateDialogHelper;

/** The AuthFragment provides basic functionality needed to perform a pin verification and can be used by other classes.
 *
 * Contains a callback system so that the calling Fragment can be notified when the PIN has been entered.
 */

public class AuthFragment extends Fragment {

	private static final int REQUEST_CODE_SET_PIN = 0;
	private static final int REQUEST_CODE_VERIFY_PIN = 1;

	public static final String FRAGMENT_TAG = AuthFragment.class.getName();

	private static final String ARG_PROTECTION_LEVEL = "protection_level";
	private static final String ARG_CHECK_FOR_UPDATES = "check_for_updates";
	private static final String ARG_DISPLAY_REQUIRED_UPDATES_ONLY= "display_required_updates_only";

	// Callback for when the PIN has been successfully entered and verified
	private PinCallback pinCallback = null;
	/**
	 * Set when a PIN activity returns success, so the onResume that follows skips one PIN session
	 * check; checkAuthorization resets it every time.
	 */
	private boolean pinResultHandled = false;

	public enum PinProtection {
		NONE,
		REQUIRED
	}

	private PinUtil pinUtil;
	/**
	 * newInstance() sets no arguments, so these defaults only hold for fragments made that way.
	 */
	private PinProtection protectionLevel = PinProtection.REQUIRED;
	private UpdateDialogHelper dialogHelper;

	private boolean checkForUpdates = true;

	private boolean displayRequiredUpdatesOnly = true;

	public AuthFragment() {
		// Required empty public constructor
	}

	public static AuthFragment newInstance() {
		return new AuthFragment();
	}


	public static AuthFragment newInstance(final PinProtection protectionLevel) {
		return newInstance(protectionLevel, true, true);
	}

	public static AuthFragment newInstance(final PinProtection protectionLevel,
										   final boolean checkForUpdates,
										   final boolean displayRequiredUpdatesOnly) {

		return newInstance(protectionLevel, checkForUpdates, displayRequiredUpdatesOnly, null);

	}

	/**
	 * The callback is not kept in the arguments, so a fragment recreated by the system has no
	 * callback.
	 */
	public static AuthFragment newInstance(final PinProtection protectionLevel, final boolean checkForUpdates, final boolean displayRequiredUpdatesOnly, final PinCallback pinCallback) {
		AuthFragment fragment = new AuthFragment();

		Bundle args = new Bundle();
		args.putSerializable(ARG_PROTECTION_LEVEL, protectionLevel);
		// The booleans are boxed as Serializable; getBoolean in onCreate still reads them back.
		args.putSerializable(ARG_CHECK_FOR_UPDATES, checkForUpdates);
		args.putSerializable(ARG_DISPLAY_REQUIRED_UPDATES_ONLY, displayRequiredUpdatesOnly);

		fragment.setArguments(args);

		fragment.setPinCallback(pinCallback);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created before anything else because onPause and onDestroy use these helpers
		// unconditionally.
		pinUtil = new PinUtil(getActivity()); // util for working with pins

		// handler for updates

		dialogHelper = new UpdateDialogHelper(getContext());

		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		if (args != null) {
			// parse extras to know what protection level this fragment contains
			protectionLevel = (PinProtection)(args.getSerializable(ARG_PROTECTION_LEVEL));
			checkForUpdates = args.getBoolean(ARG_CHECK_FOR_UPDATES, checkForUpdates);
			displayRequiredUpdatesOnly = args.getBoolean(ARG_DISPLAY_REQUIRED_UPDATES_ONLY, displayRequiredUpdatesOnly);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Verify that the app has authorization data. If not, restart app and wait for the user to login.
		checkAuthorization();
		// check for updates
		if(checkForUpdates) {
			if(displayRequiredUpdatesOnly) {
				dialogHelper.checkForRequiredUpdateAndDisplayDialog();

			} else {
				dialogHelper.checkForUpdateAndDisplayDialog();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// update session of pin
		if (pinUtil.isPinSet() && pinUtil.hasValidSession()) {
			pinUtil.updateSession();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dialogHelper.onDestroy();
	}

	public void clearSession() {
		pinUtil.clearPinSession();
		// Verification after an explicit clear does not open the biometric prompt right away.
		goToVerifyPinActivity(false);
	}

	public void checkAuthorization() {
		// Without credentials the app restarts and this activity closes; the PIN check is skipped.
		if (!(new AuthUtil().getHasCredentials())) {
			MiloAuthBaseApplication.instance.restartApp();
			FragmentActivity activity = getActivity();
			if (activity != null) {
				activity.finish();
			}
		} else if (!pinResultHandled) {
			checkPINSession();
		}
		pinResultHandled = false;
	}

	private void goToVerifyPinActivity(boolean promptBiometricImmediately) {
		Intent intent = new Intent(getActivity(), VerifyPinActivity.class);
		intent.putExtra("prompt_biometric_immediately", promptBiometricImmediately);
		startActivityForResult(intent,REQUEST_CODE_VERIFY_PIN);
	}

	// Starts setting or verifying the PIN when there is no valid PIN session
	private void checkPINSession() {
		// if the pin protection is set to NONE, return here
		if (protectionLevel == PinProtection.NONE) {
			return;
		}

		// A valid session is extended instead of prompting again.
		if (pinUtil.isPinSet() && pinUtil.hasValidSession()) {
			pinUtil.updateSession();
		} else {
			if (!pinUtil.isPinSet()) {
				Intent intent = new Intent(getActivity(), SetPinActivity.class);
				intent.putExtra("must-explain", true);
				startActivityForResult(intent,REQUEST_CODE_SET_PIN);
			} else {
				goToVerifyPinActivity(true);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		final PinCallback pinCallback = getPinCallback();
		switch (requestCode) {
			case REQUEST_CODE_SET_PIN: {
				// Set even on cancel; in that case onSetPinCancelled decides whether to leave.
				pinResultHandled = true; // setting the PIN always implies successful verification
				if (resultCode != Activity.RESULT_OK) { // User pressed 'cancel' during the PIN view
					onSetPinCancelled();
				} else {
					if (pinCallback != null) {
						pinCallback.onPinVerified();
					}
				}
			} break;
			case REQUEST_CODE_VERIFY_PIN: {
				// A cancelled verification leaves the flag false, so the next resume prompts
				// again.
				if (resultCode == Activity.RESULT_OK) {
					pinResultHandled = true;
					if (pinCallback != null) {
						pinCallback.onPinVerified();
					}
				}
			} break;
			default: {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	public boolean isPinSet() {
		return pinUtil.isPinSet();
	}

	public PinProtection getProtectionLevel() {
		return protectionLevel;
	}

	public void setProtectionLevel(final PinProtection protectionLevel) {
		this.protectionLevel = protectionLevel;
	}

	/**
	 * With protection NONE, cancelling only returns to this screen.
	 */
	void onSetPinCancelled() {
		if (protectionLevel == PinProtection.REQUIRED) { // user cannot go back when PIN verification is required
			FragmentActivity activity = getActivity();
			if (activity != null) {
				activity.finish();
			}
			MiloAuthBaseApplication.instance.restartApp();
		}
	}


	public interface PinCallback {
		void onPinVerified();
	}

	private PinCallback getPinCallback() {
		return pinCallback;
	}

	private void setPinCallback(final PinCallback pinCallback) {
		this.pinCallback = pinCallback;
	}


}
