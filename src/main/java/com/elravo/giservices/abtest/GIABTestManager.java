package com.elravo.giservices.abtest;

import com.elravo.giservices.GIServices;

import org.json.JSONObject;

/**
 * The A/B test the server put this player in: the settings' "ab_test" object, with its "params"
 * and "tags", kept locally so that the next settings request of the next launch carries it.
 */
public class GIABTestManager {
  private static final String SETTING_KEY = "ab_test";

  private final GIServices services;

  public GIABTestManager(GIServices theServices) {
    services = theServices;
  }

  private JSONObject getABTest() {
    try {
      return new JSONObject(services.GetLocalSettingString(SETTING_KEY, "{}"));
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  public boolean GetABTestEnabled() { return getABTest().has("params"); }

  public String GetABTestParams() { return getABTest().optString("params", "{}"); }

  public String GetABTestTags() { return getABTest().optString("tags", ""); }

  /**
   * Settings load at start unless the A/B test holds them back until the game enables loading.
   */
  public boolean GetABTestAllowSettingsLoading() { return !getABTest().optBoolean("hold_settings", false); }

  public void OnSettingsUpdated() {
    JSONObject abTest = services.GetSettings().GetSettingJSON(SETTING_KEY);
    services.SetSetting(SETTING_KEY, abTest != null ? abTest.toString() : "{}");
  }
}
