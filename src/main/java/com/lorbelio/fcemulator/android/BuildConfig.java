package com.lorbelio.fcemulator.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean N64_LIBRARY_ENABLED = true;
  public static final boolean ATARI_LIBRARY_ENABLED = true;
  public static final String APPLICATION_ID = "com.lorbelio.fcemulator.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.5";
}
