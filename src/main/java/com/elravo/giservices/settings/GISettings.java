/*
 * Holds the latest settings JSON received from the server and serves typed lookups from it. The
 * constructor restores the last payload from an encoded cache file and applies AdsSettings
 * overrides from it, so values are available before any network load. OnSettingsUpdated replaces
 * the whole object and rewrites the cache. Every getter returns its default or null when no
 * settings exist, the key is absent, or the value cannot be converted. IsOffline stays true until
 * fresh data arrives, even when the cache was loaded.
 */
package com.elravo.giservices.settings;

import com.elravo.giservices.GIServices;
import com.elravo.giservices.utils.GILogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GISettings {
    //Values
    public static int REMOTE_CONFIG_CACHE = 60;
    /**
     * File name used both to restore and to save the cached settings through GIServices.
     */
    public static String SETTINGS_CACHE = "gi.setts";
    public static boolean mDebugMirrorEvents = false;
    public static boolean mDebugLogging = false;
    public static String PUBLIC_KEY = "";
    public static String TRAF_FILENAME = "gi.traf";
    public static boolean TEST_VIDEOS = false;
    public static String TEST_VIDEOS_URL = "";
    //Variables
    private GIServices services;
    private JSONObject settings;
    /**
     * True from construction until OnSettingsUpdated, so cached data alone still counts as
     * offline.
     */
    private boolean offline;

    public GISettings(GIServices servies) {
        this.services = servies;
        offline = true;
        settings = null;

        loadCachedSettings();
        if (settings != null) {
            AdsSettings.LoadOverrides(settings);
        }
    }

    /**
     * Any failure, such as a missing file or unparsable content, is only logged and leaves
     * settings null, so all getters fall back to defaults.
     */
    private void loadCachedSettings() {
        try {
            String data = services.LoadEncodedFile(SETTINGS_CACHE);
            settings = new JSONObject(data);
            GILogger.d("Loaded cached settings: " + data);
        } catch (Exception ex) {
            GILogger.d("Failed to load cached settings: " + ex.getMessage());
        }
    }

    /**
     * Requires settings to be set; it is only called from OnSettingsUpdated, right after the
     * assignment.
     */
    private void saveCachedSettings() {
        services.SaveEncodedFile(SETTINGS_CACHE, settings.toString());
        GILogger.d("Saved cached settings: " + settings.toString());
    }

    public int GetSettingInt(String name, int defValue) {
        if (settings != null) {
            if (settings.has(name)) {
                try {
                    // org.json coerces numbers and numeric strings here, so "42" returns 42;
                    // anything else throws and yields defValue.
                    return settings.getInt(name);
                } catch (Exception ex) {
                    GILogger.e("GetSettingInt: trying to get existing '" + name + "' with exception: " + ex.getMessage());
                    return defValue;
                }
            }
        }
        return defValue;
    }

    public JSONObject GetSettingJSON(String name) {
        if (settings != null) {
            if (settings.has(name)) {
                try {
                    return settings.getJSONObject(name);
                } catch (JSONException ex) {
                    GILogger.w("GetSettingJSON: trying to get an existing setting '" + name + "' with exception: " + ex.getMessage());
                    // Second attempt for a value stored as a JSON-encoded string, for example the
                    // string "{\"k\":1}" parses to an object with k = 1.
                    try {
                        String rawJSONString = settings.getString(name);
                        return new JSONObject(rawJSONString);
                    } catch (JSONException jex) {
                        GILogger.w("GetSettingJSON: trying to get '" + name + "', cannot process as string: " + jex.getMessage());
                    }
                } catch (Exception ex) {
                    GILogger.e("GetSettingJSON: trying to get '" + name + "' with exception: " + ex.getMessage());
                }
                // Reached only when both attempts failed; it logs the raw value, then returns
                // null.
                try {
                    Object item = settings.get(name);
                    GILogger.e("GetSettingJSON: trying to get '" + name + "' and cannot handle an existing value: '" + item);
                } catch (JSONException jex3) {
                    GILogger.e("GetSettingJSON: trying to print error for handling '" + name + "' but failed with an exception: '" + jex3.getMessage());
                }
                return null;
            }
        }
        return null;
    }

    public JSONArray GetSettingJSONArray(String name) {
        if (settings != null) {
            if (settings.has(name)) {
                try {
                    return settings.getJSONArray(name);
                } catch (Exception ex) {
                    GILogger.w("GetSettingJSONArray: trying to get an existing setting '" + name + "' with an exception: " + ex.getMessage());
                    // Same string fallback as GetSettingJSON, so "[1,2]" stored as text becomes a
                    // two-element array.
                    try {
                        String rawJSONString = settings.getString(name);
                        return new JSONArray(rawJSONString);
                    } catch (JSONException jex) {
                        GILogger.w("GetSettingJSONArray: trying to get an existing setting '" + name + "', cannot process it as a string: " + jex.getMessage());
                        try {
                            Object item = settings.get(name);
                            GILogger.e("GetSettingJSONArray: trying to get an existing setting '" + name + "' and cannot handle an existing value: '" + item);
                        } catch (JSONException jex3) {
                            GILogger.e("GetSettingJSONArray: trying to print error for handling '" + name + "' but failed with an exception: '" + jex3.getMessage());
                        }
                    }
                    return null;
                }
            }
        }
        return null;
    }

    public long GetSettingLong(String name, long defValue) {
        if (settings != null) {
            if (settings.has(name)) {
                try {
                    return settings.getLong(name);
                } catch (Exception ex) {
                    GILogger.e("GetSettingLong: trying to get existing '" + name + "' with exception: " + ex.getMessage());
                    return defValue;

                }
            }
        }
        return defValue;
    }

    public String GetSettingString(String name, String defValue) {
        if (settings != null) {
            if (settings.has(name)) {
                try {
                    return settings.getString(name);
                } catch (Exception ex) {
                    GILogger.e("GetSettingString: trying to get existing '" + name + "' with exception: " + ex.getMessage());
                    return defValue;
                }
            }
        }
        return defValue;
    }

    public boolean IsOffline() {
        return offline;
    }

    public boolean IsSettingPresent(String name) {
        if (settings != null) {
            return settings.has(name);
        } else {
            return false;
        }
    }

    /**
     * Replaces rather than merges, so an incremental payload from AdsSettingsLoader drops any keys
     * it does not contain, both here and in the cache file.
     */
    public void OnSettingsUpdated(JSONObject data) {
        settings = data;
        offline = false;
        saveCachedSettings();
    }

    /**
     * Returns the live stored object, not a copy, so caller changes alter what the getters see
     * until the next update; it returns null before any settings exist.
     */
    public JSONObject GetSettingJSON() {
        try {
            return this.settings;
        } catch (Exception ex) {
            return null;
        }
    }

}
