/*
 * Reports a device revocation that was recorded locally but not yet announced. It schedules a
 * background worker with the server base URL, client credentials, device code and reason, then
 * clears the stored device code.
 */
package com.galneto.healthcare.milo.auth.helpers;

import android.content.Context;

import com.galneto.healthcare.milo.auth.MiloAuthApplication;
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication;
import com.galneto.healthcare.milo.auth.revoke.AnnounceLocalRevokeToMiloServerWorker;

import timber.log.Timber;

public class RevokeHelper {

    public static void sendUnannouncedDeviceRevokes(AuthUtil authUtil, Context context) {
        String deviceCode = authUtil.getLastRevokedDeviceCode();
        String lastRevokeReason = authUtil.getLastRevokeReasonIdentifier();
        // Both stored values must be present; if either is null, nothing is scheduled and nothing
        // is cleared.
        if (deviceCode != null && lastRevokeReason != null) {
            Timber.d("Announcing local revoked device code: %s", deviceCode);
            MiloAuthApplication application = MiloAuthBaseApplication.instance;

            String apiKey = application.getMiloClientId();
            String apiSecret = application.getMiloClientSecret();

            AnnounceLocalRevokeToMiloServerWorker.start(context, application.getBaseUrl().getUrlString(), apiKey, apiSecret, deviceCode, lastRevokeReason);

            // Clearing the device code makes later calls skip, so the same announcement is not
            // scheduled twice.
            authUtil.clearLastRevokedDeviceCode();
        }
    }
}
