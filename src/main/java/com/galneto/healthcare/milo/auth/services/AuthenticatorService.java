package com.galneto.healthcare.milo.auth.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service class which is called by the Android system to handle Account functionality
 */
public class AuthenticatorService extends Service {

    private MiloAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new MiloAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate runs before onBind, so the authenticator already exists when its binder is
        // returned here.
        return authenticator.getIBinder();
    }

}
