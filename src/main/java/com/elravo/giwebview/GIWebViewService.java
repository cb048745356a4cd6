/*
 * Entry point for showing web content: it reads an enable flag from settings, keeps the activity
 * passed to Init, and starts GIWebView either as a separate activity or embedded in a given
 * ViewGroup. The static listener and services fields are shared with GIWebView and its JavaScript
 * bridge, which read them directly. The constructor must therefore run before any show, and
 * SetListener before callbacks are wanted. Init must precede Show, since showing needs the stored
 * activity, and incoming events and settings changes are passed on to the starter object.
 */
package com.elravo.giwebview;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.elravo.giservices.GIService;
import com.elravo.giservices.GIServices;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.utils.GILogger;

public class GIWebViewService implements GIService
{
    /**
     * Read on every Init and every settings update.
     */
    private final String settingKey = "webview_enabled";
    private Activity activity = null;
    private boolean enabled = false;
    private GIWebViewStarter starter = null;

    /**
     * Static so that GIWebView and the bridge reach them without a reference to this service; a
     * later service instance replaces both.
     */
    static GIWebViewListener listener = null;
    static GIServices services = null;

    public GIWebViewService(GIServices theServices)
    {
        GILogger.d("GIWebView [main]: created");
        GIWebViewService.services = theServices;
        starter = new GIWebViewStarter(this);
    }

    private void updateEnabledFlag()
    {
        GILogger.d("GIWebView [main]: UpdateEnabledFlag: was: " + enabled);
        // Only "1" enables, so "0", "true" or "yes" all disable; the "1" default keeps the service
        // on when the setting is missing.
        String rawValue = services.GetSettings().GetSettingString(settingKey, "1");
        enabled = rawValue.equalsIgnoreCase("1");
        GILogger.d("GIWebView [main]: UpdateEnabledFlag: became: " + enabled);
    }

    @Override
    public void IncomingEvent(AdsEvent theEvent)
    {
        starter.OnIncomingEvent(theEvent);
    }

    public void Init(Activity theActivity)
    {
        GILogger.d("GIWebView [main]: Init: start");

        updateEnabledFlag();
        activity = theActivity;

        GILogger.d("GIWebView [main]: Init: finish, enabled: " + enabled);

        services.RecordInnerEvent(
                new AdsEvent("gswebview_init")
                .With("enabled", enabled)
        );
    }

    public boolean IsEnabled()
    {
        return enabled;
    }

    public boolean IsInitialized()
    {
        return activity != null;
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data)
    {
        String dataAsStr = (data != null) ? data.toString() : "null";
        GILogger.d("GIWebView [main]: OnActivityResult: trying to call, theRequestCode: " + requestCode + ", theResultCode: " + resultCode + ", theData: " + dataAsStr);

        // Only results for the web view request code reach the listener. RESULT_OK, which
        // finishActivity always sets, maps to true, and any other code, such as a cancel, maps to
        // false. The stats event below is recorded for every request code.
        if (requestCode == AdsSettings.WEBVIEW_REQUEST_CODE)
        {
            GIWebViewListener listener = GIWebViewService.listener;
            if (listener != null)
            {
                boolean show = (resultCode == Activity.RESULT_OK);
                listener.OnResult(show);
            }
        }

        services.RecordInnerEvent(
                new AdsEvent("gswebview_result")
                        .With("resuld_code", resultCode)
        );
    }

    @Override
    public void OnSettingsUpdated()
    {
        // The flag is refreshed first, then the starter receives the new settings.
        updateEnabledFlag();
        starter.OnSettingsUpdated(services.GetSettings());
    }

    public void SetListener(GIWebViewListener theListener)
    {
        GILogger.d("GIWebView [main]: SetListener, was: " + (GIWebViewService.listener != null ? listener.toString() : "null"));
        GIWebViewService.listener = theListener;
        GILogger.d("GIWebView [main]: SetListener, now: " + (GIWebViewService.listener != null ? listener.toString() : "null"));
    }

    public boolean Show(String url, GIWebViewParams info)
    {
        return showImplementation(url, info, null, null);
    }

    public boolean ShowWithinView(String url, GIWebViewParams info, Activity activity, ViewGroup parent)
    {
        return showImplementation(url, info, activity, parent);
    }

    /**
     * Returns true once a launch or an embed is requested. It returns false when the service is
     * disabled, when Init was never called, or when the URL is null or empty. The disabled case
     * returns before the stats event, and every other outcome records it.
     */
    private boolean showImplementation(String url, GIWebViewParams info, Activity activity, ViewGroup parent)
    {
        GILogger.d("GIWebView [main]: ShowImplementation: url = " + url
                + ", close button: " + info.mCloseButton
                + ", orientation: " + info.mOrientation.toString()
                + ", interim embedded page: " + info.mInterimEmbeddedPage
                + ", interim embedded page background: '" + info.mInterimEmbeddedPageBackground + "'"
                + ", activity: " + (activity == null ? "yes" : "no")
                + ", separate intent: " + (parent != null ? "no" : "yes")
        );

        boolean result = false;

        if (!IsEnabled())
        {
            GILogger.d("GIWebView [main]: ShowImplementation: won't as service is disabled");
            return false;
        }
        else if (this.activity != null)
        {
            if (url != null && !url.isEmpty())
            {
                // The intent is built from the Init activity even in embedded mode, where it only
                // carries extras to createView and is never started.
                Intent intent = new Intent(this.activity.getApplicationContext(), GIWebView.class);
                intent.putExtra("gswebview_url", url);
                intent.putExtra("gswebview_enable_close_button", info.mCloseButton ? "1" : "0");
                // Sent by name; GIWebView.onCreate turns it back into the enum with valueOf.
                intent.putExtra("gswebview_orientation", info.mOrientation.toString());
                intent.putExtra("gswebview_version", services.GetSDKVersion());
                intent.putExtra("gswebview_interim_embedded_page", info.mInterimEmbeddedPage);

                if (info.mInterimEmbeddedPageBackground != null)
                    intent.putExtra("gswebview_interim_embedded_page_background", info.mInterimEmbeddedPageBackground);

                if (info.mInterimEmbeddedPageSpinnerColor != null)
                    intent.putExtra("gswebview_interim_embedded_page_spinner_color", info.mInterimEmbeddedPageSpinnerColor);

                if (parent != null)
                {
                    // Embedded mode uses the activity parameter, not the Init activity, to inflate
                    // the layout and to run the close on the UI thread.
                    GIWebView.createView(parent, intent, activity);
                }
                else
                {
                    // The outcome returns through OnActivityResult under WEBVIEW_REQUEST_CODE.
                    this.activity.startActivityForResult(intent, AdsSettings.WEBVIEW_REQUEST_CODE);
                }

                result = true;
            }
        }

        GILogger.d("GIWebView [main]: ShowImplementation: started = " + result);

        services.RecordInnerEvent(
            new AdsEvent("gswebview_show")
            .With("started", result)
        );

        return result;
    }
}
