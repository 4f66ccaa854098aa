package com.velmera.dyflexis;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velmera.dyflexis";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dyflexis";
  public static final int VERSION_CODE = 1640595319;
  public static final String VERSION_NAME = "2021.12.25";
}
