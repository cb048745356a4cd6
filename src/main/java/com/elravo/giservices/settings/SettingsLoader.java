/*
 * Fetches the remote settings JSON for this app and user, then pushes the result into GIServices
 * and the stored GISettings. loadSettings builds the request URL from user, SDK, app-version and
 * A/B-test data, then hands the response to an anonymous listener. On success it stores the data,
 * fans each section out to GIServices callbacks and records a result-0 event. A parse failure
 * records result 1, and a network error records result 2 after a retry against the fallback
 * server. While loading is disabled, reload requests only set a pending flag;
 * setLoadingEnabled(true) later runs one full reload.
 */
package com.elravo.giservices.settings;

import com.elravo.giservices.GIServices;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GIHTTPListener;
import com.elravo.giservices.utils.GILogger;
import com.elravo.giservices.utils.GIUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsLoader {
    /**
     * Gates Reload; while false, requests are deferred through pendingReload rather than dropped.
     */
    private boolean loadingEnabled;
    private final GIServices services;
    private final String appId;
    /**
     * Set whenever a reload was refused because loading was disabled; consumed by
     * setLoadingEnabled.
     */
    private boolean pendingReload;

    //Events
    private final String eventNameKey = "settings_loaded";

    //Params
    private final String resultKey = "result";
    /**
     * Event parameter keys shared by the success event and both failure events built in Reload.
     */
    private final String failReasonKey = "fail_reason";
    private final String serverKey = "server";
    private final String abTestEnabledKey = "ab_test_enabled";
    private final String abTestTagsKey = "ab_test_tags";
    private final String abGroupKey = "abgroup";

    /**
     * Never reset, so recordEventOnce reports at most one failure event over this loader's
     * lifetime.
     */
    private boolean eventRecorded;

    public SettingsLoader(GIServices services, String appId, boolean loadingEnabled) {
        this.services = services;
        this.appId = appId;
        this.loadingEnabled = loadingEnabled;
        pendingReload = false;
        if (loadingEnabled) {
            loadSettings(false, null);
        } else {
            // Deferring here means the first settings load happens only when
            // setLoadingEnabled(true) is called.
            pendingReload = true;
        }
    }

    /**
     * When incremental is true, only the stored settings, AdsSettings overrides, server data and
     * listener are updated; reconfiguration, service/analytics/integration activation, preroll,
     * insentive and OnSettingsUpdated on GIServices are skipped.
     */
    public void loadSettings(final boolean incremental, final GISettingsListener listener) {
        GILogger.d("SettingsLoader: Reload: incremental = " + incremental);
        if (!loadingEnabled) {
            // The deferred reload always runs as non-incremental with a null listener, so the
            // listener passed here is never notified.
            pendingReload = true;
            GILogger.d("SettingsLoader: Reload: Cant' reload settings - can't load");
            return;
        }
        if (!services.IsInternetConnected()) {
            GILogger.d("SettingsLoader: Reload: Cant' reload settings - internet connection isn't available");
            // Only GIServices is told; the listener gets no callback, no event is recorded and no
            // retry is queued.
            services.OnSettingsFailed("Internet connection isn't available");
            return;
        }

        String url = AdsSettings.GI_SETTINGS_URL + "app=" + appId + "&user=" + services.GetUser().GetUserID();
        String afid = services.GetUser().GetAFID();
        // The afid parameter is added only for a non-null, non-empty value.
        if (afid != null && !afid.equals("")) {
            url = url + "&afid=" + afid;
        }
        url = url + "&v=" + services.GetSDKVersion();
        url = url + "&vc=" + services.GetAppVersionName();

        String abTestParams = "";
        // Captured once so the success event reports the A/B state at request time, even if it
        // changes before the response.
        final boolean curAbTestEnabled = services.GetABTestManager().GetABTestEnabled();
        if (curAbTestEnabled) {
            try {
                JSONObject abTestParamsJSON = new JSONObject(services.GetABTestManager().GetABTestParams());
                abTestParamsJSON.put("tags", services.GetABTestManager().GetABTestTags());
                abTestParams = abTestParamsJSON.toString();
            } catch (Exception ex) {
                String msg = "AdsSettingsLoader: Reload: Cannot concatenate AB test params to a settings request: " + ex.getMessage();
                GILogger.e(msg);
            }
            if (!abTestParams.isEmpty()) {
                GILogger.d("SettingsLoader: Reload: Adding to settings url ab test params: " + abTestParams);
                url += "&user_properties=" + GIUtils.Encode(abTestParams);
            }
        }

        GILogger.d("SettingsLoader: Reload: Loading settings from: " + url + " (incremental: " + incremental + ")");

        GIHTTPHelper httpHelper = new GIHTTPHelper(url);
        httpHelper.MakeRequest(true, new GIHTTPListener() {
            @Override
            public void OnError(String error) {
                GILogger.w("AdsSettingsLoader: Reload: Failed to load settings: " + error);
                final AdsEvent event = new AdsEvent(eventNameKey)
                        .With(resultKey, 2)
                        .With(failReasonKey, error)
                        .With(serverKey, AdsSettings.BASE_URL);
                // A non-fallback server gets one retry on the fallback; only an error from the
                // fallback server is reported to OnSettingsFailed.
                if (AdsSettings.BASE_URL.equals(AdsSettings.FALLBACK_URL)) {
                    services.OnSettingsFailed(error);
                    recordEventOnce(event);
                } else {
                    GILogger.w("AdsSettingsLoader: Reload: Try switching to fallback server: " + AdsSettings.FALLBACK_URL);
                    GIServices.SetServer(AdsSettings.FALLBACK_URL);
                    // The retry is non-incremental with no listener, so the original caller's
                    // listener never hears about a network error.
                    loadSettings(false, null);
                    services.RecordInnerEvent(event);
                }
            }

            @Override
            public void OnSuccess(String result) {
                try {
                    JSONObject data = new JSONObject(result);
                    GILogger.d("SettingsLoader: Reload: Settings loaded, version: " + (data.has("v") ? data.getInt("v") : -1) + "(incremental: " + incremental + ")");
                    // Settings are stored and cached first, so GetSettings() already returns the
                    // new values when the callbacks below run.
                    services.GetSettings().OnSettingsUpdated(data);
                    if (!incremental)
                        services.OnReconfigured();

                    if (!incremental) {
                        //services
                        if (data.has("s")) {
                            // Each entry must carry a string "id"; a missing id throws and sends
                            // the whole response to the parse-failure branch, with settings
                            // already stored.
                            JSONArray servicesList = data.getJSONArray("s");
                            for (int i = 0; i < servicesList.length(); i++) {
                                JSONObject serviceObj = servicesList.getJSONObject(i);
                                String id = serviceObj.getString("id");
                                services.OnServiceActive(id, serviceObj);
                            }
                        }
                        //analytics
                        if (data.has("a")) {
                            JSONArray analyticsList = data.getJSONArray("a");
                            for (int i = 0; i < analyticsList.length(); i++) {
                                JSONObject analyticsObj = analyticsList.getJSONObject(i);
                                String id = analyticsObj.getString("id");
                                services.OnAnalyticsActive(id, analyticsObj);
                            }
                        }
                        //integration
                        if (data.has("i")) {
                            JSONArray analyticsList = data.getJSONArray("i");
                            for (int i = 0; i < analyticsList.length(); i++) {
                                JSONObject analyticsObj = analyticsList.getJSONObject(i);
                                String id = analyticsObj.getString("id");
                                services.OnIntegrationActive(id, analyticsObj);
                            }
                        }
                    }
                    // Applied for both full and incremental loads, unlike the activation steps
                    // around it.
                    AdsSettings.LoadOverrides(data);
                    if (!incremental) {
                        if (data.has("preroll"))
                            services.OnPrerollEnabled(data.getString("preroll"));
                        if (data.has("insentive")) {
                            services.OnInsentive(data.getJSONObject("insentive"));
                        }
                    }
                    // Absent keys become empty strings, so WithServerData is always called, even
                    // with no server data.
                    String countryCode = data.has("countrycode") ? data.getString("countrycode") : "";
                    String conversion = data.has("conversion") ? data.getString("conversion") : "";
                    services.WithServerData(countryCode, conversion);
                    if (!incremental) {
                        services.OnSettingsUpdated();
                    }
                    if (listener != null) {
                        listener.OnSettingsUpdated();
                    }
                    // Defaults to "none" when the response has no abgroup.
                    String abGroup = data.has(abGroupKey) ? data.getString(abGroupKey) : "none";
                    AdsEvent event = new AdsEvent(eventNameKey)
                            .With(resultKey, 0)
                            .With(abTestEnabledKey, curAbTestEnabled)
                            .With(abTestTagsKey, services.GetABTestManager().GetABTestTags())
                            .With(abGroupKey, abGroup);
                    services.RecordInnerEvent(event);
                } catch (Exception ex) {
                    GILogger.e("AdsSettingsLoader: Reload: Failed to load settings, unparsable result: " + result + " (message: " + ex.getMessage() + ")");
                    ex.printStackTrace();
                    if (!incremental) {
                        services.OnSettingsFailed(ex.getMessage());
                    }
                    if (listener != null) {
                        listener.OnSettingsFailed(ex.getMessage());
                    }

                    AdsEvent event = new AdsEvent(eventNameKey)
                            .With(resultKey, 1)
                            .With(failReasonKey, ex.getMessage());
                    recordEventOnce(event);
                }
            }
        });
    }

    /**
     * Only a false-to-true change with a pending request starts a load; clearing pendingReload
     * first keeps a second enable from reloading again.
     */
    public void setLoadingEnabled(boolean enabled) {
        GILogger.d("SettingsLoader: SetLoadingEnabled: " + loadingEnabled + " -> " + enabled);
        this.loadingEnabled = enabled;
        if (enabled && pendingReload) {
            pendingReload = false;
            loadSettings(false, null);
        }
    }

    /**
     * Used only for terminal failures; success events and the fallback-switch event call
     * RecordInnerEvent directly and are always recorded.
     */
    private void recordEventOnce(AdsEvent event) {
        if (!eventRecorded) {
            eventRecorded = true;
            services.RecordInnerEvent(event);
        }
    }
}
