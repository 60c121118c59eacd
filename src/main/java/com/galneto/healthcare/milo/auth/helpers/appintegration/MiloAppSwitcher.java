/*
 * Sends the user from this app into the com.galneto.healthcare.milo app, either to a client screen
 * or to a new message addressed to an employee. Both paths pass the target package, a display
 * label and BuildConfig.MILO_APPSWITCH_MIN_VERSION to one shared AppSwitcher, which isSupported
 * also queries with the same package and minimum version. The EXTRA_ constants are the keys the
 * target activities read from the intent extras.
 */
package com.galneto.healthcare.milo.auth.helpers.appintegration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galneto.healthcare.milo.auth.BuildConfig;

/**
 * Allows AppSwitching between Ons and Milo.
 */

public class MiloAppSwitcher {

    // Extra properties for intents when switching apps
    public static final String EXTRA_EXTERNAL_CLIENT_ID = "external_client_id";
    public static final String EXTRA_EMPLOYEE_EXTERNAL_ID = "employee_external_id";
    public static final String EXTRA_EMPLOYEE_ID = "employee_id";
    public static final String EXTRA_PHOTO = "photo";
    public static final String EXTRA_EMPLOYEE_NAME = "employee_name";
    public static final String EXTRA_MESSAGE_BODY = "message_body";
    public static final String MILO_ACTION_COMPOSE_MESSAGE = "com.galneto.healthcare.milo.compose_ons_message";

    /**
     * A single static instance serves every call; this class itself keeps no other state.
     */
    private static final AppSwitcher appSwitcher = new AppSwitcher();

    /**
     * Passes only the external client id, as a long extra, and leaves AppSwitcher to build the
     * launch for ClientPagerActivity.
     */
    public static void openClient(Context context, long externalClientId) {
        Bundle params = new Bundle();
        params.putLong(EXTRA_EXTERNAL_CLIENT_ID, externalClientId);
        appSwitcher.switchApp(context,
            "com.galneto.healthcare.milo",
            "com.galneto.healthcare.milo.activities.clients.ClientPagerActivity",
            "Galneto Ons",
            params, BuildConfig.MILO_APPSWITCH_MIN_VERSION);

    }

    /**
     * employeeId must be non-null because the comparison unboxes it, and the same holds for
     * externalEmployeeId when putLong unboxes it. An id of 0 or below returns false and starts no
     * switch.
     */
    public static boolean composeMessageToEmployee(Context context,
                                                String employeeName,
                                                Long employeeId,
                                                Long externalEmployeeId,
                                                String photo,
                                                String messageBody) {
        if (employeeId > 0) {
            Bundle params = new Bundle();
            params.putString(EXTRA_EMPLOYEE_NAME, employeeName);
            params.putLong(EXTRA_EMPLOYEE_ID, employeeId);
            params.putLong(EXTRA_EMPLOYEE_EXTERNAL_ID, externalEmployeeId);
            params.putString(EXTRA_PHOTO, photo);
            params.putString(EXTRA_MESSAGE_BODY, messageBody);

            // The intent carries both the compose action and an explicit class name, so it targets
            // NewMessageActivity in that package directly.
            Intent intent = new Intent(MILO_ACTION_COMPOSE_MESSAGE);
            intent.setClassName("com.galneto.healthcare.milo",
                "com.galneto.healthcare.milo.activities.messages.NewMessageActivity");
            intent.putExtras(params);
            appSwitcher.switchAppWithIntent(context,
                "com.galneto.healthcare.milo",
                "Galneto Ons",
                intent, BuildConfig.MILO_APPSWITCH_MIN_VERSION);
            // True only means the intent was handed to AppSwitcher, not that the other app
            // actually opened.
            return true;
        } else {
            return false;
        }
    }

    public static AppSwitcher.Supported isSupported(Context context) {
        return appSwitcher.isSupported(context, "com.galneto.healthcare.milo", BuildConfig.MILO_APPSWITCH_MIN_VERSION);
    }

}
