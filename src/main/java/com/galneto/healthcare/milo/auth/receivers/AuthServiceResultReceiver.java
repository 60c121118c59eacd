/*
 * Relays results sent to this ResultReceiver to a callback set later through setReceiver,
 * delivering them on the Handler given to the constructor.
 */
package com.galneto.healthcare.milo.auth.receivers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * {@link ResultReceiver} for authentication
 */
public class AuthServiceResultReceiver extends ResultReceiver {
    private AuthResultCallback mReceiver;

    public AuthServiceResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(AuthResultCallback receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive before a callback is set, or after it is set to null, are dropped.
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }

    public interface AuthResultCallback {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
