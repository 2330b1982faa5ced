package com.tencent.qne;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String LIBRARY_PACKAGE_NAME = "com.tencent.qne";
    public static final String BUILD_TYPE = "debug";
}
