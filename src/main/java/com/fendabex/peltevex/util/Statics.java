/*
 * Keeps the app's settings in one private SharedPreferences file and offers static read and write
 * helpers for the gateway address, the API key, the username, tokens, debug and first-start flags,
 * and favourite printer ids. Login state is cleared by blanking the username and the tokens in one
 * edit and then clearing the auth state. Token expiry is stored as an absolute time. A
 * release-code queue is read from preferences once, kept in a static field and written back by the
 * sync methods, so the queue must be loaded before it is synced.
 */
package com.fendabex.peltevex.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.peltevex.mobilegateway.connectivity.result.XmlResultUserInfo;
import com.fendabex.peltevex.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class Statics
{
  public static final String PREFS_GATEWAY_HOST = "PREFS_GATEWAY_HOST";
  public static final String PREFS_GATEWAY_PORT = "PREFS_GATEWAY_PORT";
  public static final String PREFS_GATEWAY_VERSION = "PREFS_GATEWAY_VERSION";
  public static final String PREFS_APIKEY = "PREFS_APIKEY";
  /**
   * Kept private, so the username is only read and written through the helpers below.
   */
  private static final String PREFS_USERNAME = "PREFS_USERNAME";
  public static final String PREFS_DEBUGLOG_ENABLED = "PREFS_DEBUGLOG_ENABLED";
  public static final String PREFS_FIRST_START = "PREFS_FIRST_START";
  public static final String PREFS_PRINTERFAVIDS = "PREFS_PRINTERFAVIDS";
  public static final String PREFS_RELEASECODES = "PREFS_RELEASECODES";
  public static final String PREFS_TOKEN_SOURCE = "PREFS_TOKEN_SOURCE";
  public static final String PREFS_ACCESS_TOKEN = "PREFS_ACCESS_TOKEN";
  public static final String PREFS_REFRESH_TOKEN = "PREFS_REFRESH_TOKEN";
  public static final String PREFS_TOKEN_EXPIRES_AT = "PREFS_TOKEN_EXPIRES_AT";

  public static boolean isOpenInContext = false;
  public static boolean restrictionsApplied = false;

  public static final String PREFS_NAME = "MyPrefs";

  public static final int SUCCESS = 0;
  public static final int ERROR = 1;

  /**
   * Null until the first getReleaseCodeQueue call, which loads it; after that every caller shares
   * this one instance.
   */
  private static ReleaseCodeQueue releaseCodeQueue;

  public static final String DEFAULT_API_KEY = "YOUR_DEFAULT_API_KEY";

  public static boolean hasGatewayDetails(SharedPreferences prefs)
  {
    return prefs.getString(PREFS_GATEWAY_HOST, "").length() > 0;
  }

  public static String getPrefsGatewayHost(SharedPreferences prefs)
  {
    return prefs.getString(PREFS_GATEWAY_HOST, "");
  }

  public static String getPrefsGatewayVersion(SharedPreferences prefs)
  {
    return prefs.getString(PREFS_GATEWAY_VERSION, "");
  }

  public static int getPrefsGatewayPort(SharedPreferences prefs)
  {
    // Falls back to port 9444 when none is stored; a stored port must have been saved as an int,
    // since getInt throws ClassCastException on a stored string.
    return prefs.getInt(PREFS_GATEWAY_PORT, 9444);
  }

  /**
   * An absent key reads as DEFAULT_API_KEY, which lets isOAuthSupported treat an unset key the
   * same as the default one.
   */
  public static String getPrefsApiKeyOrDefault(SharedPreferences prefs)
  {
    return prefs.getString(PREFS_APIKEY, DEFAULT_API_KEY);
  }

  public static String getPrefsApiKey(SharedPreferences prefs)
  {
    return prefs.getString(PREFS_APIKEY, "");
  }

  public static String getPrefsUsername(SharedPreferences prefs)
  {
    return prefs.getString(PREFS_USERNAME, "");
  }

  public static void removeUsername(SharedPreferences.Editor editor)
  {
    editor.remove(PREFS_USERNAME);
  }

  public static void putPrefsUsername(SharedPreferences.Editor editor, String newValue)
  {
    editor.putString(PREFS_USERNAME, newValue);
  }

  /**
   * resetLogin writes an empty username instead of removing it, and this length check treats that
   * the same as having no registration.
   */
  public static boolean hasValidRegistration(SharedPreferences prefs)
  {
    return getPrefsUsername(prefs).length() > 0;
  }

  public static void resetLogin(SharedPreferences prefs)
  {
    SharedPreferences.Editor editor = prefs.edit();
    // The username and the tokens change in the same editor, so a single apply stores both.
    Statics.putPrefsUsername(editor, "");
    PrefsTokensKt.resetTokens(editor);
    editor.apply();
    AuthStateManager.Companion.getInstance(prefs).clear();
  }

  public static void applyUserTokenInfo(SharedPreferences prefs, XmlResultUserInfo userInfo) throws XmlResultParseException {
    SharedPreferences.Editor editor = prefs.edit();
    long currentTime = Calendar.getInstance().getTime().getTime();
    // Converts seconds to milliseconds using long arithmetic; for example, 3600 seconds gives
    // 3,600,000 ms, added to the current epoch time to get the stored expiry.
    long timeout = userInfo.getTokenExpiresInSeconds() * 1000L;

    PrefsTokensKt.putTokens(editor, new TokenPrefs.Legacy(userInfo.getAccessToken(), userInfo.getRefreshToken(), currentTime + timeout));

    editor.apply();
    AuthStateManager.Companion.getInstance(prefs).clear();
  }

  public static boolean isDebugLogEnabled(SharedPreferences prefs)
  {
    return prefs.getBoolean(PREFS_DEBUGLOG_ENABLED, false);
  }

  public static boolean isFirstStart(SharedPreferences prefs)
  {
    return prefs.getBoolean(PREFS_FIRST_START, true);
  }

  public static List<String> getFavoritePrinterIds(SharedPreferences prefs)
  {
    String ids = prefs.getString(PREFS_PRINTERFAVIDS, "");
    List<String> result = new ArrayList<String>();

    // Splitting an empty stored string yields one empty element, so with no favourites the list is
    // [""] rather than empty.
    Collections.addAll(result, ids.split(","));

    return result;
  }

  public static void addFavoritePrinterId(SharedPreferences prefs, String printerId)
  {
    String ids = prefs.getString(PREFS_PRINTERFAVIDS, "");
    // Ids are stored comma-separated with no duplicate check; adding "b" to "a" stores "a,b", and
    // adding "a" again stores "a,b,a".
    if (!ids.isEmpty()) ids += ",";
    ids += printerId;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PREFS_PRINTERFAVIDS, ids);
    editor.apply();
  }

  public static void removeFavoritePrinterId(SharedPreferences prefs, String printerId)
  {
    List<String> ids = getFavoritePrinterIds(prefs);
    // List.remove(Object) drops only the first match, so an id added twice stays once.
    ids.remove(printerId);

    String idStr = "";
    // Rejoins the remaining ids; for example, "a,b,c" minus "b" becomes "a,c". An empty leading
    // element adds nothing and no comma.
    for (String id : ids)
    {
      if (!idStr.isEmpty()) idStr += ",";
      idStr += id;
    }

    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PREFS_PRINTERFAVIDS, idStr);
    editor.apply();
  }

  public static ReleaseCodeQueue getReleaseCodeQueue(Context ctx)
  {
    return getReleaseCodeQueue(getPrefs(ctx));
  }

  public static ReleaseCodeQueue getReleaseCodeQueue(SharedPreferences prefs)
  {
    // Once loaded, later calls return the same queue and ignore the prefs they are given.
    if (releaseCodeQueue == null)
    {
      releaseCodeQueue = new ReleaseCodeQueue();
      String savedQueueStr = prefs.getString(PREFS_RELEASECODES, "");
      releaseCodeQueue.copyFromString(savedQueueStr);
    }
    return releaseCodeQueue;
  }

  public static void syncReleaseCodesQueue(Context ctx)
  {
    SharedPreferences prefs = getPrefs(ctx);
    // make sure the queue is loaded before it is written back
    getReleaseCodeQueue(prefs);
    syncReleaseCodesQueue(prefs);
  }

  public static void syncReleaseCodesQueue(SharedPreferences prefs)
  {
    SharedPreferences.Editor editor = prefs.edit();
    // Reads the static field directly, so the queue must already be loaded; the Context overload
    // does this first.
    editor.putString(PREFS_RELEASECODES, releaseCodeQueue.toString());
    editor.apply();
  }

  public static SharedPreferences getPrefs(Context ctx)
  {
    return ctx.getSharedPreferences(Statics.PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Builds a new list on each call, so callers may change it without affecting others.
   */
  public static List<String> supportedFileExtensions()
  {
    List<String> supportedFileExtensions = new ArrayList<String>();

    supportedFileExtensions.add("xls");
    supportedFileExtensions.add("xlsx");

    supportedFileExtensions.add("doc");
    supportedFileExtensions.add("docx");

    supportedFileExtensions.add("ppt");
    supportedFileExtensions.add("pptx");

    supportedFileExtensions.add("odt");
    supportedFileExtensions.add("ods");
    supportedFileExtensions.add("odp");

    supportedFileExtensions.add("jpg");
    supportedFileExtensions.add("jpeg");

    supportedFileExtensions.add("png");

    supportedFileExtensions.add("tif");
    supportedFileExtensions.add("tiff");

    supportedFileExtensions.add("txt");

    supportedFileExtensions.add("html");

    supportedFileExtensions.add("bmp");

    supportedFileExtensions.add("gif");

    supportedFileExtensions.add("pdf");

    return supportedFileExtensions;
  }

  public static boolean endsWithSupportedFileExtension(String fileName)
  {
    for (String ext : Statics.supportedFileExtensions())
    {
      // Uses a plain case-sensitive suffix test with no dot check: "PHOTO.JPG" does not match,
      // while "notes.txt" does.
      if (fileName.endsWith(ext)) return true;
    }
    return false;
  }

  public static boolean isOAuthSupported(Settings settings, SharedPreferences prefs) {
    // OAuth applies only when an authorization service configuration exists and the stored API key
    // is absent or equals the default.
    return settings.getAuthorizationServiceConfiguration() != null
      && Statics.getPrefsApiKeyOrDefault(prefs).equals(DEFAULT_API_KEY);
  }
}
