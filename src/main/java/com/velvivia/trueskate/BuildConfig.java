package com.velvivia.trueskate;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velvivia.trueskate";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleplay";
  public static final int VERSION_CODE = 317;
  public static final String VERSION_NAME = "1.6.12";
}
