/*
 * Handler base class that holds its target only weakly and passes each message to a typed
 * handleMessage. Messages arriving after the target has been garbage collected are dropped.
 */
package com.galneto.healthcare.milo.auth.helpers;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceHandler<T> extends Handler {
    private final WeakReference<T> reference;

    public WeakReferenceHandler(T instance) {
        this.reference = new WeakReference<>(instance);
    }

    @Override
    public void handleMessage(Message msg) {
        T instance = reference.get();
        if (instance == null) {
            return;
        }

        handleMessage(instance, msg);
    }

    public abstract void handleMessage(T instance, Message msg);
}
