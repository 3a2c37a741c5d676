package com.dalreto.mycommunity;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dalreto.mycommunity";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "anzhishichang";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.2";
}
