package com.galneto.healthcare.milo.auth.revoke;

public final class R {
    private R() {
    }
}
