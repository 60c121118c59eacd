package com.galneto.healthcare.firebaseutil;

public final class R {

    private R() {
    }
}
