/*
 * Shows a web view when an incoming ad event matches one of a list of configured hooks. A settings
 * update rebuilds the hook list from a JSON array and drops hooks whose custom data is null or
 * empty. Each incoming event is then checked against the hooks in list order. The list is shared
 * between these two calls and starts empty, so no event shows anything before settings load.
 */
package com.jalnolix.gswebview;

import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.GSEventFilter;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.LinkedList;
import java.util.List;

/**
 *  WebView Starter module
 *
 *  This module is responsible for showing WebView in certain situation
 */
public class GSWebViewStarter {
    final private GSWebViewService webViewService;
    final private String hooksSettingKey = "webview_starter_hooks";

    public GSWebViewStarter(GSWebViewService webViewService)
    {
        this.webViewService = webViewService;
    }


    public List<GSEventFilter> mHooks = new LinkedList<GSEventFilter>();

    public void OnIncomingEvent(AdsEvent theEvent) {
        GSLogger.d("GSWebViewStarter: IncomingEvent: theEvent: " + theEvent.mEventName);

        for(GSEventFilter aHook : mHooks) {
            // Only the first matching hook fires; the break keeps one event from opening several
            // web views.
            if(aHook.DoesMatch(theEvent)) {
                GSLogger.d("GSWebViewStarter: IncomingEvent: event fits, let's fire webview!");
                webViewService.Show(aHook.mCustomData, new GSWebViewParams(true, GSWebViewOrientation.FullSensor));
                break;
            }
        }
    }

    public void OnSettingsUpdated(GSSettings theSettings) {
        GSLogger.d("GSWebViewStarter: OnSettingsUpdated: will load hooks");

        try {
            // If reading or parsing the setting throws, the exception is logged below and mHooks
            // keeps its previous list.
            mHooks = GSEventFilter.CreateFromJSONArray(theSettings.GetSettingJSONArray(hooksSettingKey));
            GSLogger.d("GSWebViewStarter: OnSettingsUpdated: loaded: " + mHooks.size() );

            List<GSEventFilter> hooksWithNonEmptyCustomData = new LinkedList<GSEventFilter>();

            for(GSEventFilter aHook : mHooks) {
                if((aHook.mCustomData != null) && (!aHook.mCustomData.isEmpty())) {
                    hooksWithNonEmptyCustomData.add(aHook);
                }
                else {
                    GSLogger.d("GSWebViewStarter: OnSettingsUpdated: hook for event '" + aHook.mEvent + "' has empty data (url), so skip it");
                }
            }

            // Filtering into a separate list avoids removing entries from the list being iterated.
            mHooks = hooksWithNonEmptyCustomData;

        } catch (Exception e) {
            GSLogger.e("GSWebViewStarter: OnSettingsUpdated: exception: " + e.getMessage());
        }
    }
}
