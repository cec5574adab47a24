package com.talverio.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.talverio.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "34424237364634";
  public static final int VERSION_CODE = 100;
  public static final String VERSION_NAME = "1.0.0";
}
