package com.lordalio.network;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lordalio.network";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4373110;
  public static final String VERSION_NAME = "3.1.1";
}
