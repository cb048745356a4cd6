/*
 * Holds the player's properties in one JSONObject and mirrors it as a JSON string in the local
 * settings under a single key. Each setter goes through set, which stores the value and then saves
 * the whole serialized object. Getters read from memory with a fixed default. The object starts
 * empty, so UpdatePropertiesFromCache must run before earlier values can be read.
 */
package com.elravo.giservices;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player as the GI services know it. Every property is kept in the local settings, so the
 * next launch starts from what the last one knew.
 */
public class User {
  private static final String CACHE_KEY = "user_properties";

  private final GIServices services;
  /**
   * Replaced as a whole by UpdatePropertiesFromCache, so values set before that call are lost
   * unless they were already saved.
   */
  private JSONObject properties = new JSONObject();

  public User(GIServices theServices) {
    services = theServices;
  }

  public void UpdatePropertiesFromCache() {
    try {
      // A missing key reads as "{}" and gives an empty object.
      properties = new JSONObject(services.GetLocalSettingString(CACHE_KEY, "{}"));
    } catch (JSONException e) {
      // Unparsable cached text also starts from an empty object.
      properties = new JSONObject();
    }
  }

  /**
   * Writes are serialized, and each one re-saves every property, so five setter calls make five
   * full saves.
   */
  private synchronized void set(String theName, Object theValue) {
    try {
      properties.put(theName, theValue);
    } catch (JSONException e) {
      // If put throws, nothing is saved and the old value stays.
      return;
    }
    services.SetSetting(CACHE_KEY, properties.toString());
  }

  /**
   * Defaults to true while the server has sent no organic flag.
   */
  public boolean GetServerOrganic() { return properties.optBoolean("server_organic", true); }
  public String GetServerCountry() { return properties.optString("server_country", ""); }

  public void SetServerData(String theCountry, boolean theOrganic) {
    set("server_country", theCountry);
    set("server_organic", theOrganic);
  }

  /**
   * The level is stored under "g_user_level", so GetCustomPropertyInt("g_user_level") reads it
   * back.
   */
  public void SetUserLevel(int theLevel) { SetCustomProperty("g_user_level", theLevel); }
  public void SetUserIap(boolean theIap) { set("iap", theIap); }
  public void SetBigIap(boolean theBigIap) { set("big_iap", theBigIap); }
  public void SetSubscription(boolean theSubscription) { set("subscription", theSubscription); }
  public void SetCustomProperty(String theName, int theValue) { set(theName, theValue); }
  public int GetCustomPropertyInt(String theName) { return properties.optInt(theName, 0); }
  public void SetDaysSinceInstall(int theDays) { set("days_since_install", theDays); }
  public void SetDaysSincePayment(int theDays) { set("days_since_payment", theDays); }
  public void SetSessionNum(int theSession) { set("session", theSession); }
  public void SetUserOrganic(boolean theOrganic) { set("organic", theOrganic); }
  public void SetUserCountry(String theCountry) { set("country", theCountry); }
  public boolean GetUserIap() { return properties.optBoolean("iap", false); }
  public int GetDaysSinceInstall() { return properties.optInt("days_since_install", 0); }
  /**
   * Falls back twice: the stored "organic" value, else "server_organic", else true.
   */
  public boolean GetUserOrganic() { return properties.optBoolean("organic", GetServerOrganic()); }
  /**
   * Falls back from "country" to "server_country", and then to "".
   */
  public String GetUserCountry() { return properties.optString("country", GetServerCountry()); }
  public void SaveLastPayTimestamp(long theTimestamp) { set("last_pay_timestamp", theTimestamp); }

  public void SetAFID(String theAFID) { set("afid", theAFID); }
  public String GetAFID() { return properties.optString("afid", ""); }

  public void SetUserID(String theUserID) { set("user_id", theUserID); }
  public String GetUserID() { return properties.optString("user_id", ""); }

  public void SetADVID(String theADVID) { set("advid", theADVID); }
  public String GetADVID() { return properties.optString("advid", ""); }
  /**
   * The device ID is the same value as the stored "advid".
   */
  public String GetDeviceID() { return GetADVID(); }
}
