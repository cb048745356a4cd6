package com.elravo.gobandroid.plugins.gigs;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.elravo.giservices.GIServicesListener;

import java.util.Map;

/**
 * Turns activity intents and attribution callbacks into deeplink urls and passes each one to the
 * handler, and never to anything else.
 */
class DeeplinkForwarder implements GIServicesListener {

    private static final String TAG = "GIGSPlugin";

    private final DeepLinkHandler handler;

    /**
     * Creates the forwarder
     * @param handler the handler instance
     */
    DeeplinkForwarder(DeepLinkHandler handler) {
        this.handler = handler;
    }

    /**
     * Forwards the data of the activity's intent
     * @param activity the initial activity
     */
    public void OnActivityCreate(Activity activity) {
        Intent intent = activity.getIntent();
        if(null == intent){
            return;
        }
        // getDataString may return null when the intent carries no data, and that null is passed
        // on to the handler unchanged.
        handler.handleDeepLinkUrl(intent.getDataString());
    }

    /**
     * Forwards the data of a new intent
     * @param intent the intent of the app
     */
    public void OnActivityNewIntent(Intent intent) {
        if(null == intent){
            return;
        }
        handler.handleDeepLinkUrl(intent.getDataString());
    }

    /**
     * Just logs the event
     * @param campaign campaign name
     */
    @Override
    public void OnCampaignLoaded(String campaign) {
        Log.d(TAG, "DeeplinkForwarder:OnCampaignLoaded");
    }

    /**
     * Forwards the "af_dp" deeplink from the conversion data, only on first launch.
     * @param conversionData install conversion data
     */
    @Override
    public void OnInstallConversionDataLoaded(Map<String, String> conversionData) {

        Log.d(TAG, "DeeplinkForwarder:OnInstallConversionDataLoaded");

        if(null == conversionData) {
            return;
        }

        // Without the first-launch flag the conversion data is ignored, so a later launch never
        // replays the install deeplink.
        if(!conversionData.containsKey("is_first_launch")) {
            return;
        }
        // The flag is compared as the exact string "true", so a missing value or a different
        // casing counts as not first launch.
        if("true".equals(conversionData.get("is_first_launch"))) {
            if(!conversionData.containsKey("af_dp")) {
                return;
            }

            String url = conversionData.get("af_dp");
            handler.handleDeepLinkUrl(url);
        }
    }

    /**
     * Just logs the event
     * @param error failure message
     */
    @Override
    public void OnInstallConversionDataFailed(String error) {
        Log.d(TAG, "DeeplinkForwarder:OnInstallConversionDataFailed");
    }

    /**
     * Builds a deeplink url from the attribution data and forwards it.
     * @param deepLink the attribution data
     */
    @Override
    public void OnAppOpenAttribution(Map<String, String> deepLink) {
        Log.d(TAG, "DeeplinkForwarder:OnAppOpenAttribution");

        if(null == deepLink) {
            return;
        }

        // An empty map carries no link, so it returns before choosing between the single-entry and
        // multi-entry forms.
        if(deepLink.size() == 0) {
            return;
        }

        String url;

        // The form is chosen by entry count alone, so a one-entry map without "link" is dropped
        // even if it holds other keys.
        if(deepLink.size() == 1) {
            // a single "link" entry holds the url
            if(!deepLink.containsKey("link")) {
                return;
            }

            url = deepLink.get("link");

            if(null == url || url.isEmpty()) {
                return;
            }
        } else {
            // the url is built from "scheme" and "payload" entries
            if(!deepLink.containsKey("scheme") || !deepLink.containsKey("payload")) {
                return;
            }

            String scheme = deepLink.get("scheme");
            if(null == scheme || scheme.isEmpty()) {
                return;
            }

            String payload = deepLink.get("payload");
            if(null == payload || payload.isEmpty()) {
                return;
            }

            url = String.format("%s://?payload=%s", scheme, payload);
        }

        handler.handleDeepLinkUrl(url);
    }
}
