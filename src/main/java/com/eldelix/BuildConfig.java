package com.eldelix;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.eldelix";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.20";
    public static final int VERSION_CODE = 23;
}
