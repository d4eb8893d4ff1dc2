package com.solvito.wantiku;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvito.twojian";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "WTK_z_erjian";
  public static final int VERSION_CODE = 5900;
  public static final String VERSION_NAME = "5.9.0.0-release";

  

  public static final Integer evnIndex = 1;
  public static final boolean enableDebugLog = false;


}
