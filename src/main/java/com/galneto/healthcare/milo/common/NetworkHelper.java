/*
 * Reports whether the device has a connected active network, and answers false when the
 * connectivity service or the active network is missing.
 */
package com.galneto.healthcare.milo.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {

    public static boolean isConnected(Context context) {

        // Going through the application context gives the same service whatever context is passed
        // in.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }

        return false;
    }
}
