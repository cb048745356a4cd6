/*
 * Shows a web view when an incoming ad event matches one of a list of configured hooks. A settings
 * update rebuilds the hook list from a JSON array and drops hooks whose custom data is null or
 * empty. Each incoming event is then checked against the hooks in list order. The list is shared
 * between these two calls and starts empty, so no event shows anything before settings load.
 */
package com.elravo.giwebview;

import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.utils.GIEventFilter;
import com.elravo.giservices.utils.GILogger;

import java.util.LinkedList;
import java.util.List;

/**
 *  WebView Starter module
 *
 *  This module is responsible for showing WebView in certain situation
 */
public class GIWebViewStarter {
    final private GIWebViewService webViewService;
    final private String hooksSettingKey = "webview_starter_hooks";

    public GIWebViewStarter(GIWebViewService webViewService)
    {
        this.webViewService = webViewService;
    }


    public List<GIEventFilter> mHooks = new LinkedList<GIEventFilter>();

    public void OnIncomingEvent(AdsEvent theEvent) {
        GILogger.d("GIWebViewStarter: IncomingEvent: theEvent: " + theEvent.mEventName);

        for(GIEventFilter aHook : mHooks) {
            // Only the first matching hook fires; the break keeps one event from opening several
            // web views.
            if(aHook.DoesMatch(theEvent)) {
                GILogger.d("GIWebViewStarter: IncomingEvent: event fits, let's fire webview!");
                webViewService.Show(aHook.mCustomData, new GIWebViewParams(true, GIWebViewOrientation.FullSensor));
                break;
            }
        }
    }

    public void OnSettingsUpdated(GISettings theSettings) {
        GILogger.d("GIWebViewStarter: OnSettingsUpdated: will load hooks");

        try {
            // If reading or parsing the setting throws, the exception is logged below and mHooks
            // keeps its previous list.
            mHooks = GIEventFilter.CreateFromJSONArray(theSettings.GetSettingJSONArray(hooksSettingKey));
            GILogger.d("GIWebViewStarter: OnSettingsUpdated: loaded: " + mHooks.size() );

            List<GIEventFilter> hooksWithNonEmptyCustomData = new LinkedList<GIEventFilter>();

            for(GIEventFilter aHook : mHooks) {
                if((aHook.mCustomData != null) && (!aHook.mCustomData.isEmpty())) {
                    hooksWithNonEmptyCustomData.add(aHook);
                }
                else {
                    GILogger.d("GIWebViewStarter: OnSettingsUpdated: hook for event '" + aHook.mEvent + "' has empty data (url), so skip it");
                }
            }

            // Filtering into a separate list avoids removing entries from the list being iterated.
            mHooks = hooksWithNonEmptyCustomData;

        } catch (Exception e) {
            GILogger.e("GIWebViewStarter: OnSettingsUpdated: exception: " + e.getMessage());
        }
    }
}
