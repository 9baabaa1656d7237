package com.telbevio.notify;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telbevio.notify";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 70147;
  public static final String VERSION_NAME = "7.01.47";
}
