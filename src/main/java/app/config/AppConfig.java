package app.config;

import org.jetbrains.annotations.NotNull;

import json.JsonObject2;

/**
 * responsible for app's configurations
 */

public final class AppConfig {

  /**
   * Public, static and not final; null until some caller assigns it.
   */
  static public JsonObject2 APP_CONFIG_JSON;

  public static long TOKEN_EXPIRED_TIME = 60;

  public static int SPLASH_TIMEOUT = 1000;
  @NotNull
  public static String STATUS_BAR_MODE = "DEFAULT";
  public static boolean STATUS_BAR_LIGHT_MODE = false;

  public static boolean USE_ENCRYPTED_COMM = false;

  public static boolean CHECK_ROOTED = false;
  public static boolean CHECK_APP_HASH = false;
  public static boolean CHECK_CONTENTS_INTEGRITY = false;
  public static boolean USE_NETWORK_STATUS_CHECKER = false;
  public static boolean USE_NOTICE = false;

  public static boolean IS_B2C = false;
  public static boolean IS_AWS = false;

  @NotNull
  public static String PUSH_URL = "";
  @NotNull
  public static String CONFIG_NAME = "";

  /**
   * Private, so callers can only read it through getErrorPagePath; it points into the packaged app
   * assets.
   */
  @NotNull
  private static String ERROR_PAGE_PATH = "file:///android_asset/common_pages/pages/system_wifi.html";

  /**
   * The private constructor keeps this the only instance, but all state lives in static fields.
   */
  @NotNull
  final public static AppConfig INSTANCE = new AppConfig();

  private AppConfig() {
  }

  public final String getErrorPagePath() {
    return ERROR_PAGE_PATH;
  }

  public final JsonObject2 getProjectConfig() {
    return projectConfig;
  }

  private static JsonObject2 projectConfig;
}
