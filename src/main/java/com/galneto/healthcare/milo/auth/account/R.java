package com.galneto.healthcare.milo.auth.account;

public final class R {

    private R() {
    }
}
