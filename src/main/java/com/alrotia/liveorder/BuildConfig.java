package com.alrotia.liveorder;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.alrotia.liveorder";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1025;
  public static final String VERSION_NAME = "v10.2.5";
}
