package com.jalnolix.gswebview;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.jalnolix.gsservices.GSService;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.GSLogger;

public class GSWebViewService implements GSService
{
    private final String settingKey = "webview_enabled";
    private Activity activity = null;
    private boolean enabled = false;
    private GSWebViewStarter starter = null;

    static GSWebViewListener listener = null;
    static GSServices services = null;

    public GSWebViewService(GSServices theServices)
    {
        GSLogger.d("GSWebView [main]: created");
        GSWebViewService.services = theServices;
        starter = new GSWebViewStarter(this);
    }

    private void updateEnabledFlag()
    {
        GSLogger.d("GSWebView [main]: UpdateEnabledFlag: was: " + enabled);
        String rawValue = services.GetSettings().GetSettingString(settingKey, "1");
        enabled = rawValue.equalsIgnoreCase("1");
        GSLogger.d("GSWebView [main]: UpdateEnabledFlag: became: " + enabled);
    }

    @Override
    public void IncomingEvent(AdsEvent theEvent)
    {
        starter.OnIncomingEvent(theEvent);
    }

    public void Init(Activity theActivity)
    {
        GSLogger.d("GSWebView [main]: Init: start");

        updateEnabledFlag();
        activity = theActivity;

        GSLogger.d("GSWebView [main]: Init: finish, enabled: " + enabled);

        services.RecordInnerEvent(
                new AdsEvent("gswebview_init")
                .With("enabled", enabled)
        );
    }

    public boolean IsEnabled()
    {
        return enabled;
    }

    @Override
    public boolean IsInitialized()
    {
        return activity != null;
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data)
    {
        String dataAsStr = (data != null) ? data.toString() : "null";
        GSLogger.d("GSWebView [main]: OnActivityResult: trying to call, theRequestCode: " + requestCode + ", theResultCode: " + resultCode + ", theData: " + dataAsStr);

        if (requestCode == AdsSettings.WEBVIEW_REQUEST_CODE)
        {
            GSWebViewListener listener = GSWebViewService.listener;
            if (listener != null)
            {
                boolean show = (resultCode == Activity.RESULT_OK);
                listener.OnResult(show);
            }
        }

        services.RecordInnerEvent(
                new AdsEvent("gswebview_result")
                        .With("resuld_code", requestCode)
        );
    }

    @Override
    public void OnSettingsUpdated()
    {
        updateEnabledFlag();
        starter.OnSettingsUpdated(services.GetSettings());
    }

    public void SetListener(GSWebViewListener theListener)
    {
        GSLogger.d("GSWebView [main]: SetListener, was: " + (GSWebViewService.listener != null ? listener.toString() : "null"));
        GSWebViewService.listener = theListener;
        GSLogger.d("GSWebView [main]: SetListener, now: " + (GSWebViewService.listener != null ? listener.toString() : "null"));
    }

    public boolean Show(String url, GSWebViewParams info)
    {
        return showImplementation(url, info, null, null);
    }

    public boolean ShowWithinView(String url, GSWebViewParams info, Activity activity, ViewGroup parent)
    {
        return showImplementation(url, info, activity, parent);
    }

    private boolean showImplementation(String url, GSWebViewParams info, Activity activity, ViewGroup parent)
    {
        GSLogger.d("GSWebView [main]: ShowImplementation: url = " + url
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
            GSLogger.d("GSWebView [main]: ShowImplementation: won't as service is disabled");
            return false;
        }
        else if (this.activity != null)
        {
            if (url != null && !url.isEmpty())
            {
                Intent intent = new Intent(this.activity.getApplicationContext(), GSWebView.class);
                intent.putExtra("gswebview_url", url);
                intent.putExtra("gswebview_enable_close_button", info.mCloseButton ? "1" : "0");
                intent.putExtra("gswebview_orientation", info.mOrientation.toString());
                intent.putExtra("gswebview_version", services.GetSDKVersion());
                intent.putExtra("gswebview_interim_embedded_page", info.mInterimEmbeddedPage);

                if (info.mInterimEmbeddedPageBackground != null)
                    intent.putExtra("gswebview_interim_embedded_page_background", info.mInterimEmbeddedPageBackground);

                if (info.mInterimEmbeddedPageSpinnerColor != null)
                    intent.putExtra("gswebview_interim_embedded_page_spinner_color", info.mInterimEmbeddedPageSpinnerColor);

                if (parent != null)
                {
                    GSWebView.createView(parent, intent, activity);
                }
                else
                {
                    this.activity.startActivityForResult(intent, AdsSettings.WEBVIEW_REQUEST_CODE);
                }

                result = true;
            }
        }

        GSLogger.d("GSWebView [main]: ShowImplementation: started = " + result);

        services.RecordInnerEvent(
            new AdsEvent("gswebview_show")
            .With("started", result)
        );

        return result;
    }
}
