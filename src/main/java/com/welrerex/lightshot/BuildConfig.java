package com.welrerex.lightshot;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prntscr.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 65;
  public static final String VERSION_NAME = "1.0.13";
  // Fields from build type: release
  public static final String BASE_URL = "https://api.shotapp.example/";
  public static final String BASE_IMAGE_URL = "https://view.shotapp.example/%s";
  public static final String UPLOAD_URL = "https://upload.shotapp.example/";
  public static final String FIND_SIMILAR_IMAGE_TEMPLATE = "http://www.google.com/searchbyimage?image_url=%s";
  public static final String HELP_URL = "https://app.shotapp.example/en/help.html";
  public static final String ADMOB_APP_ID = "ADMOB_APP_ID_PLACEHOLDER";
  public static final String FB_APP_ID = "FB_APP_ID_PLACEHOLDER";
}
