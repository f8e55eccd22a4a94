package com.fendabex.peltevex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fendabex.peltevex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "eop";
  public static final int VERSION_CODE = 422401;
  public static final String VERSION_NAME = "4.2.24";
}
