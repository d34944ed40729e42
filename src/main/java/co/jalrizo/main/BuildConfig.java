package co.jalrizo.main;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "co.jalrizo.session_chat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SessionChat";
  public static final int VERSION_CODE = 210;
  public static final String VERSION_NAME = "5.5.5";
}
