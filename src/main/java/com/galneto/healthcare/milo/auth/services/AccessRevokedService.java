/*
 * Runs as a started foreground service that wipes local data when it receives the
 * device-access-revoked action. It first posts a foreground notification. It then runs the
 * application's cleanup on a new thread and stops itself once that returns. A missing intent or
 * any other action stops it at once.
 */
package com.galneto.healthcare.milo.auth.services;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galneto.healthcare.milo.auth.MiloAuthApplication;
import com.galneto.healthcare.milo.auth.R;
import com.galneto.healthcare.milo.common.ServiceHelper;

import timber.log.Timber;

public final class AccessRevokedService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Via an intent with action DEVICE_ACCESS_REVOKED all local data is destroyed;
     * any other intent just stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Application app = getApplication();
        // Cleanup is delegated to the application, so any other Application type makes the service
        // return without a notification or cleanup.
        if (!(app instanceof MiloAuthApplication)) {
            Timber.e(new Throwable("Cannot cast applicationContext to MiloAuthApplication"));
            return START_NOT_STICKY;
        }
        final MiloAuthApplication application = (MiloAuthApplication) app;

        final String notificationText = getString(R.string.notification_access_revoked_clean_data_content_text);
        // Called before the intent is inspected, so every path past the application check posts
        // the notification before stopping.
        ServiceHelper.INSTANCE.startForeground(this, application.getSmallIcon(), ServiceNotificationIds.ACCESS_REVOKED_NOTIFICATION_ID, notificationText);

        if (intent == null) {
            stop();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (action != null && action.equals("com.galneto.healthcare.milo.DEVICE_ACCESS_REVOKED")) {
            // Cleanup runs on its own thread so onStartCommand returns at once; stop() is only
            // called after onCleanData finishes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    application.onCleanData();
                    stop();
                }
            }).start();
        } else {
            stop();
        }

        return START_NOT_STICKY;
    }

    private void stop() {
        stopForeground(true);
        stopSelf();
    }
}
