package com.galneto.healthcare.milo.auth.account;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.galneto.healthcare.milo.auth.account";
    public static final String DEBUG_SUFFIX = "debug";
    public static final String BUILD_TYPE = "release";
    public static final String ACCOUNT_TYPE = "com.galneto.healthcare.milo";
    public static final String ACCOUNT_NAME = "milo";
}
