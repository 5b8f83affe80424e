package com.welmerel.bizcal;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.welmerel.calendar";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "simplecalendar";
  public static final int VERSION_CODE = 101200;
  public static final String VERSION_NAME = "1.1.2";
  public static final boolean BC2_ATTACHMENT_SERVICE = Boolean.parseBoolean("true");
  public static final String BC2_TASKS_PROVIDER_AUTHORITY = "com.welmerel.calendar.provider";
  public static final String AUTH_GOOGLE_CLIENT_ID = "placeholder.notneeded";
  public static final String AUTH_GOOGLE_REDIRECT_SCHEME = "placeholder.notneeded";
  public static final boolean BC2_GOOGLE_CALENDAR_SYNC = Boolean.parseBoolean("false");
  public static final String AUTH_MICROSOFT_CLIENT_ID = "YOUR_MICROSOFT_CLIENT_ID";
  public static final String AUTH_MICROSOFT_SECRET = "YOUR_MICROSOFT_SECRET";
  public static final String AUTH_MICROSOFT_REDIRECT_SCHEME = "msalYOUR_MICROSOFT_CLIENT_ID";
  public static final boolean BC2_MICROSOFT_CALENDAR_AND_TASK_SYNC = Boolean.parseBoolean("false");
  public static final String FLURRY_ANALYTICS_API_KEY = "YOUR_FLURRY_API_KEY";
  public static final String AUTH_DROPBOX_CLIENT_ID = "YOUR_DROPBOX_CLIENT_ID";
  public static final String AUTH_DROPBOX_SECRET = "YOUR_DROPBOX_SECRET";
  public static final String AUTH_DROPBOX_REDIRECT_SCHEME = "db-YOUR_DROPBOX_CLIENT_ID";
  public static final String BC2_ACCOUNT_TYPE = "com.welmerel.calendar";
  public static final int CHANGELOG_VERSION = 110;
  public static final int DATABASE_VERSION_CODE = 101200;
  public static final String BC2_CUSTOM_LISTENER_PROVIDER_AUTHORITY = "com.welmerel.calendar.custom.listener.provider";
}
