/*
 * Wraps Firebase Analytics behind one helper built from a Context, and holds the event names,
 * parameter keys and user-property keys passed to it. Every event method builds an optional Bundle
 * and funnels into logEvent(String, Bundle), which fetches the FirebaseAnalytics instance lazily
 * on first use. User properties go through updateUserProperty, which updatePlayServicesVersion
 * uses to record the installed Google Play services version. Exceptions only go to Timber logging,
 * not to Firebase.
 */
package com.galneto.healthcare.milo.auth.helpers.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import timber.log.Timber;

public class AnalyticsHelper {
    /**
     * Fixed ITEM_ID that trackView sends with every screen view, so views are told apart by
     * CONTENT_TYPE rather than by ITEM_ID.
     */
    public static final String ITEM_VIEW = "screen";

    public static final String PIN_ENTER_UNSAFE_ALERT = "pin_enter_unsafe_alert";
    public static final String PIN_ENTER_UNSAFE_BUTTON_YES = "pin_enter_unsafe_button_yes";
    public static final String PIN_ENTER_UNSAFE_BUTTON_NO = "pin_enter_unsafe_button_no";
    public static final String WRONG_PIN_ENTERED = "pin_error_wrong_pin";
    public static final String UNLOCKED_WITH_PIN = "pin_unlocked_with_pin";
    public static final String UNLOCKED_WITH_BIOMETRICS = "pin_unlocked_with_biometrics";
    /**
     * A prefix rather than a complete event name: a caller has to append something to it before
     * logging.
     */
    public static final String BIOMETRIC_ERROR_CODE_PREFIX = "pin_biometric_";

    public static final String PREFERENCES_CHANGE_PIN = "prefs_change_pin";
    public static final String PREFERENCES_REVOKE = "prefs_revoke";
    public static final String PREFERENCES_BIOMETRIC_ON = "prefs_biometric_on";
    public static final String PREFERENCES_BIOMETRIC_OFF = "prefs_biometric_off";

    public static final String PREFERENCES_BIOMETRIC_ENROLL = "prefs_biometric_enroll";
    public static final String PREFERENCES_BIOMETRIC_ENROLL_YES = "prefs_biometric_enroll_yes";
    public static final String PREFERENCES_BIOMETRIC_ENROLL_NO = "prefs_biometric_enroll_no";
    public static final String PLAY_SERVICES_ERROR = "play_services_error";
    public static final String MISSING_REVOKE_CODE = "missing_revoke_code";

    public static final String PROPERTY_ERROR_CODE = "error_code";

    public static final String RESTORE_FROM_BACKUP_SUCCESS = "restored_from_backup_success";
    public static final String RESTORE_FROM_BACKUP_FAILED = "restored_from_backup_failed";
    public static final String CLEAR_BACKUP_SUCCESS = "clear_backup_success";
    public static final String CLEAR_BACKUP_FAILED = "clear_backup_failed";
    public static final String BACKUP_SUCCESS = "backup_success";
    public static final String BACKUP_FAILED = "backup_failed";
    public static final String BACKUP_TOTP_SUCCESS = "backup_totp_success";
    public static final String BACKUP_TOTP_FAILED = "backup_totp_failed";

    public static final String ACCOUNT_REMOVAL_DETECTED = "account_deletion_detected";
    public static final String ACCOUNT_REMOVED_RECEIVED = "account_removed_received";

    // boot event tracking
    public static final String EVENT_BOOT_BROADCAST = "boot_broadcast";
    public static final String PARAM_BOOT_ELAPSED_MILLIS = "boot_elapsed_millis";

    public static final String USER_PROPERTY_SECURITY_PROVIDER_OK = "security_provider_ok";

    public static final String ENVIRONMENT_TYPE_DEVELOPMENT = "development";
    public static final String ENVIRONMENT_TYPE_STAGING = "staging";
    public static final String ENVIRONMENT_TYPE_PRODUCTION = "production";
    public static final String USER_PROPERTY_ENVIRONMENT_TYPE = "environment_type";
    public static final String DEVICE_MODEL = "device_model";
    public static final String OS_BUILD_VERSION = "os_build_version";
    /**
     * Key of the user property that updatePlayServicesVersion sets from the Play services
     * package's versionName.
     */
    private static final String PLAY_SERVICES_VERSION = "play_services_version";
    /**
     * Event that updatePlayServicesVersion logs in place of the property when the Play services
     * package is absent.
     */
    private static final String PLAY_SERVICES_NOT_FOUND = "play_services_not_found";

    /**
     * Null until getFirebaseAnalytics first runs; read only through that method.
     */
    private FirebaseAnalytics firebaseAnalytics;
    private Context context;

    public AnalyticsHelper(Context context) {
        this.context = context;
    }

    /**
     * Fetches the instance on first call and caches it in the field. There is no synchronization,
     * so the field is only assigned once when calls come from a single thread.
     */
    private FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        return firebaseAnalytics;
    }

    /**
     * Only writes the throwable to Timber at error level; nothing is sent to Firebase Analytics.
     */
    public void saveException(Throwable throwable) {
        Timber.e(throwable);
    }

    public void logEvent(String event) {
        // Passing a null Bundle logs the event with no parameters.
        logEvent(event, null);
    }

    public void logEvent(String event, Bundle args) {
        getFirebaseAnalytics().logEvent(event, args);
    }

    /**
     * Logs Firebase's standard SELECT_CONTENT event with the caller's id as ITEM_ID and
     * contentType as CONTENT_TYPE, for example trackContentSelection("menu",
     * Analytics.CONTENT_TYPE_UI_REFRESH).
     */
    public void trackContentSelection(String id, String contentType) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /**
     * Unlike trackContentSelection, ITEM_ID is always the constant "screen", and the screen name
     * goes into CONTENT_TYPE of a VIEW_ITEM event.
     */
    public void trackView(String screenName) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, ITEM_VIEW);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, screenName);
        logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

    public void updateUserProperty(String property, String value) {
        getFirebaseAnalytics().setUserProperty(property, value);
    }

    /**
     * Looks up the package "com.google.android.gms" with no extra flags. If it is installed, its
     * versionName becomes a user property; if not, a play_services_not_found event is logged and
     * the property keeps whatever value it had.
     */
    public void updatePlayServicesVersion() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            updateUserProperty(PLAY_SERVICES_VERSION, pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            logEvent(PLAY_SERVICES_NOT_FOUND);
        }
    }

}
