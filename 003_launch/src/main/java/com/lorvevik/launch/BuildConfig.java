package com.lorvevik.launch;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorvevik.launch.debug";
  public static final String BUILD_TYPE = "distribution";
  public static final String VERSION_NAME = "0.15.0";
  public static final int VERSION_CODE = 19;
  public static final String API_BASE_URL = "https://api.example";
  public static final String MICROSOFT_CLIENT_ID = "";
}
