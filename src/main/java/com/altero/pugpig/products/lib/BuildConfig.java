package com.altero.pugpig.products.lib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.altero.pugpig.products.lib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1568714404;
  public static final String VERSION_NAME = "2.4.8 (784acfa)";
  public static final Boolean STRICT_MODE = false;
  public static final String KG_GIT_HASH = "a451445";
  public static final String PPFM_GIT_HASH = "784acfa";
  public static final String KG_VERSION_NAME = "2.7.2";
  public static final String PPFM_MAJOR_VERSION = "2.4.8";
}
