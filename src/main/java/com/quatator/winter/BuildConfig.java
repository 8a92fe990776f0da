package com.quatator.winter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.coregames.duskofdragons";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "winterus";
  public static final int VERSION_CODE = 1050200;
  public static final String VERSION_NAME = "1.5.2";
  public static final String Media = "10000";
  public static final String VersionType = "release";
  public static final String ClientID = "winterus";
  public static final String MainURL = "https://api.example";
  public static final String RunMode = "DISTRIBUTION";
}
