/*
 * Keeps the app's configuration in two forms: public static fields with built-in defaults, and one
 * shared instance whose accessors read and write string values in a private SharedPreferences
 * file. getInstance binds that file to the application context. It must run before any instance
 * accessor, since settings stays null until then and close clears it again. Each setter commits at
 * once. Each getter falls back to a default, and the update and web-resource getters fall back to
 * the server's current values. Two more preference files hold page storage: wipeStorage clears
 * one, and nothing here clears the other.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import java.util.Map;

/**
 * responsible for app's configurations
 */

public final class AppConfig {

  /**
   * getProjectConfig reads this when projectConfig is null; it starts null, so that getter can
   * return null until something assigns it.
   */
  static public JSONObject APP_CONFIG_JSON;

  public static long TOKEN_EXPIRED_TIME = 60;

  public static int SPLASH_TIMEOUT = 1000;
  @NotNull
  public static String STATUS_BAR_MODE = "DEFAULT";
  public static boolean STATUS_BAR_LIGHT_MODE = false;

  /**
   * Feature switches, all off by default; they are plain mutable statics and nothing in this class
   * reads them.
   */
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
   * An android_asset file URL, which points into the app's packaged assets; it is private, exposed
   * only through getErrorPagePath and never reassigned here.
   */
  @NotNull
  private static String ERROR_PAGE_PATH = "file:///android_asset/common_pages/pages/system_wifi.html";

  /**
   * The only instance, since the constructor is private; it is created at class load with no
   * preferences bound, and getInstance supplies them.
   */
  @NotNull
  final public static AppConfig INSTANCE = new AppConfig();

  private AppConfig() {
  }

  public final String getErrorPagePath() {
    return ERROR_PAGE_PATH;
  }

  /** The project's settings: those given for it, else the app.config section that this build applied. */
  public final JSONObject getProjectConfig() {
    return projectConfig != null ? projectConfig : APP_CONFIG_JSON;
  }

  private static JSONObject projectConfig;

  // ---- the app's stored settings, kept in SharedPreferences ----

  private static final String SETTINGS = "bizmob_settings";
  /**
   * File names for page storage: wipeStorage empties FSTORAGE, while PSTORAGE is touched only by
   * the stored-value methods.
   */
  private static final String FSTORAGE = "bizmob_fstorage";
  private static final String PSTORAGE = "bizmob_pstorage";
  /**
   * getInstance binds this and close clears it; every private get and set, and getAll, dereference
   * it, so they throw NullPointerException while nothing is bound.
   */
  private SharedPreferences settings;
  private Context application;

  /** The store of the running application: bound again when it is another one. */
  public static AppConfig getInstance(Context context) {
    Context application = context.getApplicationContext();
    // Rebinds when nothing is bound yet or when the application context differs by identity, so a
    // call after close, or from another application object, opens the settings file again.
    if (INSTANCE.settings == null || INSTANCE.application != application) {
      INSTANCE.settings = application.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
      INSTANCE.application = application;
    }
    return INSTANCE;
  }

  private String get(String key, String def) {
    return settings.getString(key, def);
  }

  private void set(String key, String value) {
    // commit blocks until the write reaches disk; its success flag is ignored.
    settings.edit().putString(key, value).commit();
  }

  private boolean flag(String key, boolean def) {
    // A missing key yields String.valueOf(def) and so def itself; a stored value reads true only
    // if it equals "true" ignoring case, so "yes" or "1" reads false.
    return Boolean.parseBoolean(get(key, String.valueOf(def)));
  }

  private void setFlag(String key, boolean value) {
    set(key, String.valueOf(value));
  }

  public void init(Context context) {
    getInstance(context);
  }

  public void close(Context context) {
    // Only drops the binding; the next getInstance call restores it.
    settings = null;
  }

  /** Clears the values of the previous run that must not outlive it. */
  public void wipeStorage(Context context) {
    // Clears the FSTORAGE file only; settings and PSTORAGE stay intact.
    getPreferences(context).edit().clear().commit();
  }

  /**
   * The stored-value methods open PSTORAGE through the given context on each call, so they work
   * without getInstance having run.
   */
  public void setStoredValue(Context context, String key, String value) {
    getDefaultPreferences(context).edit().putString(key, value).commit();
  }

  public String getStoredString(Context context, String key) {
    return getDefaultPreferences(context).getString(key, null);
  }

  public void removeStoredKey(Context context, String key) {
    getDefaultPreferences(context).edit().remove(key).commit();
  }

  public void removeStoredValue(Context context, String key) {
    removeStoredKey(context, key);
  }

  public void saveSetting(Context context, String key, String value) {
    // Goes through getInstance, so unlike putString it binds the settings first when needed.
    getInstance(context).set(key, value);
  }

  /** The page's FStorage: cleared on every start. */
  public SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences(FSTORAGE, Context.MODE_PRIVATE);
  }

  /** The page's PStorage: kept across starts. */
  public SharedPreferences getDefaultPreferences(Context context) {
    return context.getSharedPreferences(PSTORAGE, Context.MODE_PRIVATE);
  }

  // Each value is written as it is set: there is nothing left to save or apply.
  public void update(AppConfig model) {
  }

  public void save(AppConfig model) {
  }

  public void save() {
  }

  public void applyChanges() {
  }

  public String getString(String key) {
    // Null when the key was never set.
    return get(key, null);
  }

  public void putString(String key, String value) {
    set(key, value);
  }

  public Map<String, ?> getAll() {
    return settings.getAll();
  }

  public String getAppKey() { return get("appKey", ""); }
  public void setAppKey(String v) { set("appKey", v); }
  public String getServerIp() { return get("serverIp", "localhost"); }
  public void setServerIp(String v) { set("serverIp", v); }
  public String getServerPort() { return get("serverPort", "8080"); }
  public void setServerPort(String v) { set("serverPort", v); }
  public String getServerContext() { return get("serverContext", "bizmob"); }
  public void setServerContext(String v) { set("serverContext", v); }
  public boolean getServerSSL() { return flag("serverSSL", false); }
  public void setServerSSL(boolean v) { setFlag("serverSSL", v); }
  /**
   * Update values default to the server values read at call time, so while updateIp is unset it
   * follows later setServerIp calls; setting it once detaches it.
   */
  public String getUpdateIp() { return get("updateIp", getServerIp()); }
  public void setUpdateIp(String v) { set("updateIp", v); }
  public String getUpdatePort() { return get("updatePort", getServerPort()); }
  public void setUpdatePort(String v) { set("updatePort", v); }
  public String getUpdateContext() { return get("updateContext", getServerContext()); }
  public void setUpdateContext(String v) { set("updateContext", v); }
  public boolean getUpdateSSL() { return flag("updateSSL", getServerSSL()); }
  public void setUpdateSSL(boolean v) { setFlag("updateSSL", v); }
  /**
   * Same fallback scheme for the web-resource server that getBaseUrl uses; contentsSSL likewise
   * follows serverSSL until set.
   */
  public String getWebResourceIp() { return get("webResourceIp", getServerIp()); }
  public void setWebResourceIp(String v) { set("webResourceIp", v); }
  public String getWebResourcePort() { return get("webResourcePort", getServerPort()); }
  public void setWebResourcePort(String v) { set("webResourcePort", v); }
  public String getWebResourceContext() { return get("webResourceContext", getServerContext()); }
  public void setWebResourceContext(String v) { set("webResourceContext", v); }
  public boolean getContentsSSL() { return flag("contentsSSL", getServerSSL()); }
  public void setContentsSSL(boolean v) { setFlag("contentsSSL", v); }
  public String getResourceOwner() { return get("resourceOwner", "bizmob"); }
  public void setResourceOwner(String v) { set("resourceOwner", v); }
  public String getAbsoluteUrl() { return get("absoluteUrl", ""); }
  public void setAbsoluteUrl(String v) { set("absoluteUrl", v); }
  public String getLogLevel() { return get("logLevel", "dev"); }
  public void setLogLevel(String v) { set("logLevel", v); }
  /**
   * Web log levels are stored as strings and read "0" when unset.
   */
  public String getWebLogLevelLog() { return get("webLogLevelLog", "0"); }
  public void setWebLogLevelLog(String v) { set("webLogLevelLog", v); }
  public String getWebLogLevelDebug() { return get("webLogLevelDebug", "0"); }
  public void setWebLogLevelDebug(String v) { set("webLogLevelDebug", v); }
  public String getWebLogLevelWarn() { return get("webLogLevelWarn", "0"); }
  public void setWebLogLevelWarn(String v) { set("webLogLevelWarn", v); }
  public String getWebLogLevelError() { return get("webLogLevelError", "0"); }
  public void setWebLogLevelError(String v) { set("webLogLevelError", v); }
  public boolean getBizMOBViewerOn() { return flag("bizMOBViewerOn", false); }
  public void setBizMOBViewerOn(boolean v) { setFlag("bizMOBViewerOn", v); }
  /**
   * A missing key gives -1; a stored value that is not a decimal integer makes Integer.parseInt
   * throw NumberFormatException.
   */
  public int getBizMOBViewerRoom() { return Integer.parseInt(get("bizMOBViewerRoom", "-1")); }
  public void setBizMOBViewerRoom(int v) { set("bizMOBViewerRoom", String.valueOf(v)); }
  public String getContentsMajorVersion() { return get("contentsMajorVersion", "0"); }
  public void setContentsMajorVersion(String v) { set("contentsMajorVersion", v); }
  public String getContentsMinorVersion() { return get("contentsMinorVersion", "0"); }
  public void setContentsMinorVersion(String v) { set("contentsMinorVersion", v); }
  public String getServiceType() { return get("serviceType", "0"); }
  public void setServiceType(String v) { set("serviceType", v); }
  public boolean getDeviceRegistMode() { return flag("deviceRegistMode", false); }
  public void setDeviceRegistMode(boolean v) { setFlag("deviceRegistMode", v); }
  public boolean getOfflineMode() { return flag("offlineMode", false); }
  public void setOfflineMode(boolean v) { setFlag("offlineMode", v); }
  public boolean getAppTester() { return flag("appTester", false); }
  public void setAppTester(boolean v) { setFlag("appTester", v); }
  /**
   * The only flag here whose default is true.
   */
  public boolean getAllowWifi() { return flag("allowWifi", true); }
  public void setAllowWifi(boolean v) { setFlag("allowWifi", v); }
  public String getOrientation() { return get("orientation", "portrait"); }
  public void setOrientation(String v) { set("orientation", v); }
  /**
   * Falls back to the resource mode's number, so while unset it reads "2" under the default
   * resource mode.
   */
  public String getImageQuality() { return get("imageQuality", getResourceCode()); }
  public void setImageQuality(String v) { set("imageQuality", v); }

  /** The content mode's number, 1 to 5, as ImageLoader's MODE_* constants count them. */
  public String getResourceMode() { return getResourceCode(); }

  /** Set by its name (local, assets, web, external or absolute) or its number. */
  public void setResourceMode(String v) { set("resourceMode", v); }

  /**
   * Maps the stored resourceMode, a name or a number, to its number by exact, case-sensitive
   * match. With nothing stored, the default "assets" gives "2", and "asset" also gives "2". An
   * unknown value such as "Web" or "cdn" falls to "1".
   */
  public String getResourceCode() {
    switch (get("resourceMode", "assets")) {
      case "1": case "local": return "1";
      case "2": case "assets": case "asset": return "2";
      case "3": case "web": return "3";
      case "4": case "external": return "4";
      case "5": case "absolute": return "5";
      default: return "1";
    }
  }

  /**
   * These aliases all return the same resource code.
   */
  public String getContentsMode() { return getResourceCode(); }
  public String getServerType() { return getResourceCode(); }

  public void putValue(String key, String value) { set(key, value); }
  public String getServerMode() { return getResourceCode(); }
  public String getServerId() { return getServerContext(); }
  /**
   * With the defaults this gives localhost:8080; an empty port leaves just the host, with no
   * colon.
   */
  public String getServerHost() { return getServerIp() + (getServerPort().isEmpty() ? "" : ":" + getServerPort()); }

  /**
   * Alias accessors over the server and update values; they read and write the same keys.
   */
  public String getIp() { return getServerIp(); }
  public void setIp(String v) { setServerIp(v); }
  public String getPort() { return getServerPort(); }
  public void setPort(String v) { setServerPort(v); }
  public String getDir() { return getServerContext(); }
  public void setDir(String v) { setServerContext(v); }
  public String host() { return getServerIp(); }
  public String port() { return getServerPort(); }
  public String contextPath() { return getServerContext(); }
  public String getDownloadIp() { return getUpdateIp(); }
  public String getDownloadPort() { return getUpdatePort(); }
  public String getDownloadDir() { return getUpdateContext(); }

  private static String url(boolean ssl, String host, String port, String context) {
    String base = (ssl ? "https://" : "http://") + host + (port == null || port.isEmpty() ? "" : ":" + port) + "/";
    return context == null || context.isEmpty() ? base : base + context + "/";
  }

  /** The app server's URL, e.g. http://localhost:8080/bizmob/; requests go to {trcode}.json under it. */
  public String getServerUrl() { return url(getServerSSL(), getServerIp(), getServerPort(), getServerContext()); }

  /** The content server's URL (web resource mode). */
  public String getBaseUrl() { return url(getContentsSSL(), getWebResourceIp(), getWebResourcePort(), getWebResourceContext()); }

  /** The content folder on external storage (external resource mode). */
  public String getExternalResourceUrl() { return get("externalResourceUrl", getResourceOwner() + "/"); }

  /**
   * Defaults to the resource owner, "bizmob" unless changed, read at call time.
   */
  public String getBasePath() { return get("basePath", getResourceOwner()); }
  public void setBasePath(String v) { set("basePath", v); }
}
