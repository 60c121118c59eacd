package com.galneto.healthcare.util;

public final class R {
    private R() {}
}
