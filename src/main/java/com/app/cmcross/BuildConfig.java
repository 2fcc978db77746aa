package com.app.cmcross;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.app.cmcross";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 16121004;
  public static final String VERSION_NAME = "1.6.1210.04";
}
