package com.caldario.issue;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.Septem_7wan.a4ay1";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2026072720;
  public static final String VERSION_NAME = "1.0.1";
}
