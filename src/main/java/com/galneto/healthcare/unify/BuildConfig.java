package com.galneto.healthcare.unify;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.galneto.healthcare.unify";
    public static final String BUILD_TYPE = "release";
}
