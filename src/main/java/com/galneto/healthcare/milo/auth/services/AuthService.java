/*
 * Drives a device-code sign-in in the background and reports progress to a ResultReceiver passed
 * in the intent. Each intent is handled on the IntentService worker thread. With credentials
 * present it reports success at once. Otherwise it re-sends any stored user code, then either
 * polls once for a token with an unexpired stored device code or requests a new device and user
 * code. The codes, polling interval and expiry live in shared preferences between runs, so a later
 * intent resumes the same sign-in.
 */
package com.galneto.healthcare.milo.auth.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.galneto.healthcare.milo.auth.MiloAuthApplication;
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication;
import com.galneto.healthcare.milo.auth.helpers.AuthUtil;
import com.galneto.healthcare.milo.client.api.MiloAuthAPI;
import com.galneto.healthcare.milo.client.exception.ResponseException;
import com.galneto.healthcare.milo.client.model.ErrorResponse;
import com.galneto.healthcare.milo.client.model.auth.AuthRequest;
import com.galneto.healthcare.milo.client.model.auth.MiloDeviceToken;
import com.galneto.healthcare.milo.client.model.auth.mappers.MiloDeviceTokenMapper;

import java.io.IOException;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Service class used to keep authentication proces in the background while an activity might get killed
 */
public class AuthService extends IntentService {

    /**
     * Result codes sent through the ResultReceiver; user-code updates carry a user_code string and
     * pending results an interval int in the Bundle.
     */
    public static final int RESULT_USER_CODE_UPDATED = 1;
    public static final int RESULT_AUTH_PENDING = 2;
    public static final int RESULT_AUTH_SUCCEEDED = 3;

    /**
     * Shared-preference keys that carry an in-progress sign-in across service runs; the expiry is
     * stored as epoch milliseconds.
     */
    public static final String PREFS_USER_CODE = "auth_user_code";
    public static final String PREFS_DEVICE_CODE = "auth_device_code";
    public static final String PREFS_INTERVAL = "auth_interval";
    public static final String PREFS_EXPIRES_AT = "auth_expires_at";

    public static final String TOKEN_ERROR_UNAUTHORIZED_CLIENT = "unauthorized_client";

    private static final String TAG = "AuthService";
    /**
     * Polling interval reported when no interval has been stored yet.
     */
    private static final int DEFAULT_INTERVAL_IN_SECONDS = 30;

    private MiloAuthAPI milo;

    public AuthService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        milo = MiloAuthBaseApplication.instance
                .miloAPIClient.getMiloAuthAPI();
    }

    // Will be called asynchronously by Android
    @Override
    protected void onHandleIntent(final Intent intent) {
        AuthUtil authUtil = new AuthUtil();

        // Without a receiver there is nowhere to report, so the intent is dropped.
        if (intent == null || !intent.hasExtra("result_receiver")) {
            Timber.e("Intent did not contain a result receiver");
            return;
        }

        ResultReceiver receiver = intent.getParcelableExtra("result_receiver");
        if (receiver == null) {
            Timber.e("Intent ResultReceiver is null");
            return;
        }

        MiloAuthApplication application = getMiloAuthApplication();
        SharedPreferences preferences = application.getSharedPreferences();

        String storedUserCode = preferences.getString(PREFS_USER_CODE, "");
        String storedDeviceCode = preferences.getString(PREFS_DEVICE_CODE, "");
        int storedInterval = preferences.getInt(PREFS_INTERVAL, DEFAULT_INTERVAL_IN_SECONDS);
        // The fallback is the current time, and hasValidDeviceCode compares it against a later
        // clock reading, so a missing expiry counts as expired.
        long expiresAt = preferences.getLong(PREFS_EXPIRES_AT, System.currentTimeMillis());

        if (authUtil.getHasCredentials()) {
            receiver.send(RESULT_AUTH_SUCCEEDED, null);
        } else {
            // Display the last user code if there is a stored user code
            if (!storedUserCode.isEmpty()) {
                // Lets the receiver show the previous user code again before any network call.
                sendUserCode(receiver, storedUserCode);
            }

            if (hasValidDeviceCode(storedDeviceCode, expiresAt)) {
                retrieveDeviceToken(storedDeviceCode, receiver, storedInterval);
            } else {
                performAuthRequest(receiver);
            }
        }
    }

    private boolean hasValidDeviceCode(String deviceCode, long expiresAt) {
        long now = System.currentTimeMillis();
        // Valid only if a device code is stored and its expiry is still in the future; an empty
        // code fails whatever the expiry.
        return !deviceCode.isEmpty() && expiresAt > now;
    }

    private void sendUserCode(ResultReceiver receiver, String userCode) {
        Bundle bundle = new Bundle();
        bundle.putString("user_code", userCode);

        receiver.send(RESULT_USER_CODE_UPDATED, bundle);
    }

    private void sendPending(ResultReceiver receiver, int interval) {
        Bundle bundle = new Bundle();
        bundle.putInt("interval", interval);

        receiver.send(RESULT_AUTH_PENDING, bundle);
    }

    private void performAuthRequest(final ResultReceiver receiver) {
        try {
            MiloAuthApplication application = getMiloAuthApplication();

            // Taken before the request, so the stored expiry errs early by the round-trip time; an
            // expiry of 600 seconds stores now + 600000 ms.
            long now = System.currentTimeMillis();
            Response<AuthRequest> authResponse = milo
                    .getAuthRequest(application.getMiloClientId(), Build.MODEL)
                    .execute();

            // Only 200 is accepted; any other code goes to the catch below, which just logs, so
            // the receiver gets no result for this intent.
            if (authResponse.code() != 200) {
                throw new ResponseException("Error with auth request");
            }
            AuthRequest response = authResponse.body();

            // The new codes overwrite any earlier ones, so later intents poll with this device
            // code until it expires.
            application.getSharedPreferences()
                    .edit()
                    .putString(PREFS_DEVICE_CODE, response.getDeviceCode())
                    .putString(PREFS_USER_CODE, response.getUserCode())
                    .putInt(PREFS_INTERVAL, response.getInterval())
                    .putLong(PREFS_EXPIRES_AT, now + response.getExpiresIn() * 1000)
                    .apply();

            sendUserCode(receiver, response.getUserCode());
            // Pending follows the user code so the receiver learns the server's polling interval.
            sendPending(receiver, response.getInterval());
        } catch (IOException | ResponseException e) {
            Timber.e(e, "Error retrieving auth request");
        }
    }

    private void retrieveDeviceToken(final String deviceCode, ResultReceiver receiver, int interval) {
        try {
            MiloAuthApplication application = getMiloAuthApplication();

            Response<MiloDeviceToken> response = milo
                    .getDeviceToken(application.getMiloClientId(), application.getMiloClientSecret(), deviceCode)
                    .execute();
            // Error responses are parsed for a reason; authorization_pending is reported as
            // pending with the stored interval, and any other error ends in the log-only catch.
            if (!response.isSuccessful()) {
                ErrorResponse errorResponse = ErrorResponse.from(response);
                if (errorResponse != null && errorResponse.is("authorization_pending")) {
                    Timber.i("Token authorization pending");
                    sendPending(receiver, interval);
                } else {
                    throw new ResponseException("Failed to retrieve device token: " + errorResponse);
                }
            } else {
                MiloDeviceToken deviceToken = response.body();

                // A successful HTTP response can still carry authorization_pending in its body,
                // handled the same way.
                if ("authorization_pending".equals(deviceToken.getError())) {
                    Timber.i("Token authorization pending");
                    sendPending(receiver, interval);
                } else {
                    // Invalid response
                    if (TextUtils.isEmpty(deviceToken.getTokenType()) || TextUtils.isEmpty(deviceToken.getAccessToken())) {
                        throw new ResponseException("Failed to retrieve device token");
                    }
                    // Our job is almost done: all we need to do is store the credentials for futures requests
                    AuthUtil authUtil = new AuthUtil();
                    // Old credentials are cleared before the new token is stored.
                    authUtil.clearCredentialsWithReason(null);
                    MiloAuthBaseApplication.instance.getAnalyticsHelper().logEvent("auth_service_clear_credentials", new Bundle());

                    // The user code, interval and expiry are removed but the device code is kept;
                    // with no stored expiry, a later run without credentials treats that code as
                    // expired and asks for a new one.
                    application.getSharedPreferences()
                            .edit()
                            .remove(PREFS_USER_CODE)
                            .remove(PREFS_INTERVAL)
                            .remove(PREFS_EXPIRES_AT)
                            .putString(PREFS_DEVICE_CODE, deviceCode)
                            .apply();

                    // Success is sent only after the token is stored and the employee fetch call
                    // returns.
                    authUtil.storeDeviceToken(MiloDeviceTokenMapper.INSTANCE.toDeviceToken(deviceToken), deviceCode, deviceToken.getEmployeeId());
                    authUtil.internalBlockingFetchAndStoreEmployee();
                    MiloAuthBaseApplication.instance.getMiloAuthAnalytics().trackSuccessfulLogin();

                    receiver.send(RESULT_AUTH_SUCCEEDED, null);
                }
            }
        } catch (IOException e) {
            // Network failures are reported as pending with the same interval, so polling can go
            // on with the same device code; ResponseException is only logged.
            Timber.e(e, "Exception while retrieving device token, will retry");
            sendPending(receiver, interval);
        } catch (ResponseException e) {
            Timber.e(e, "Error retrieving access tokens");
        }
    }

    private MiloAuthApplication getMiloAuthApplication() {
        // Unchecked cast: a different Application type throws ClassCastException here.
        return (MiloAuthApplication) getApplication();
    }

}
