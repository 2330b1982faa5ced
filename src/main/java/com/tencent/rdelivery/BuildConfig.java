package com.tencent.rdelivery;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.tencent.rdelivery";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "nonCommercial";
    public static final boolean IS_FOR_COMMERCIAL = false;
    public static final int CONNECTED_SERVER_TYPE = 0;
    public static final boolean NEED_FORBID_REPORT = false;
    public static final long VERSION_CODE = 9L;
    public static final String VERSION_NAME = "1.3.36-RC01";
}
