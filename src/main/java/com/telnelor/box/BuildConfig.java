package com.telnelor.box;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String LIBRARY_PACKAGE_NAME = "com.telnelor.box";
    public static final String BUILD_TYPE = "debug";
}
