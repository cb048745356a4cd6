package com.jalnolix.gswebview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.GSLogger;

import org.json.JSONObject;

public class GSWebViewJavaScriptInterface
{
    private Activity activity = null;

    GSWebViewJavaScriptInterface(@NonNull Activity theActivity)
    {
        GSLogger.d("GSWebView [js]: created, activity: " + theActivity.toString());
        activity = theActivity;
    }

    @JavascriptInterface
    public boolean CanShowStore()
    {
        GSLogger.d("GSWebView [js]: CanShowStore: that's an iOS call, try to avoid for Android, will always return true");
        return true;
    }

    @JavascriptInterface
    public void PerformApp(String appName)
    {
        GSLogger.d("GSWebView [js]: PerformApp: " + appName);

        boolean started = false;

        try
        {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(appName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);

            started = true;

            GSLogger.d("GSWebView [js]: PerformApp: started activity");
        }
        catch(Exception ex)
        {
            GSLogger.d("GSWebView [js]: PerformApp: exception: " + ex.getMessage());
        }

        GSWebViewService.services.RecordInnerEvent(
                new AdsEvent("gswebview_js_app_start")
                .With("started", started)
                .With("app", appName)
        );

        GSLogger.d("GSWebView [js]: PerformApp: failed");
    }

    @JavascriptInterface
    public boolean IsAppSupported(String appName)
    {
        GSLogger.d("GSWebView [js]: IsAppSupported: " + appName);

        boolean result = true;

        PackageManager pm = activity.getPackageManager();

        try
        {
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            result = false;
            GSLogger.d("GSWebView [js]: IsSchemeSupported: exception: " + ex.getMessage());
        }

        GSLogger.d("GSWebView [js]: IsAppSupported: " + (result ? "yse" : "no"));

        GSWebViewService.services.RecordInnerEvent(
                new AdsEvent("gswebview_js_is_scheme_supported")
                        .With("result", result)
                        .With("app", appName)
        );

        return result;
    }

    @JavascriptInterface
    public void PerformScheme(String schemeURL)
    {
        GSLogger.d("GSWebView [js]: PerformScheme: " + schemeURL);

        boolean started = false;

        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeURL));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);

            started = true;

            GSLogger.d("GSWebView [js]: PerformScheme: started activity");
        }
        catch(Exception ex)
        {
            GSLogger.d("GSWebView [js]: PerformScheme: exception: " + ex.getMessage());
        }

        GSWebViewService.services.RecordInnerEvent(
                new AdsEvent("gswebview_js_scheme_start")
                        .With("started", started)
                        .With("scheme", schemeURL)
        );

        GSLogger.d("GSWebView [js]: PerformScheme: failed");
    }

    @JavascriptInterface
    public void Close()
    {
        GSLogger.d("GSWebView [js]: Close");

        if (activity instanceof GSWebView)
            ((GSWebView)activity).finishActivity();
        else
            GSWebView.finishView(activity);

        GSWebViewService.services.RecordInnerEvent(
                new AdsEvent("gswebview_js_close")
        );
    }

    @JavascriptInterface
    public void Event(String type, String data)
    {
        GSLogger.d("GSWebView [js]: Event: " + type + ", payload: " + data);

        GSWebViewListener listener = GSWebViewService.listener;

        if (listener != null)
        {
            JSONObject jsonData = null;

            try
            {
                jsonData = new JSONObject(data);
            }
            catch(Exception ex)
            {
                GSLogger.d("GSWebView [js]: Event: cannot convert string to JSON: " + ex.getMessage());
            }

            listener.OnEvent(type, jsonData);
        }

        GSWebViewService.services.RecordInnerEvent(
                new AdsEvent("gswebview_js_event")
                        .With("name", type)
                        .With("payload", data)
        );
    }

    @JavascriptInterface
    public String GetData(String scope)
    {
        GSLogger.d("GSWebView [js]: GetData: " + scope);

        String result = null;

        GSWebViewListener listener = GSWebViewService.listener;
        if (listener != null)
        {
            try
            {
                result = listener.OnDataRequested(scope);
            }
            catch (Exception ex)
            {
                GSLogger.w("GSWebView [js]: GetData: exception: " + ex.getMessage());
            }
        }
        else
        {
            GSLogger.w("GSWebView [js]: GetData: listener isn't settled, data cannot be requested");
        }

        GSWebViewService.services.RecordInnerEvent(
                new AdsEvent("gswebview_js_get_data")
                        .With("key", scope)
        );

        return result;
    }

    @JavascriptInterface
    public boolean IsAndroid()
    {
        GSLogger.d("GSWebView [js]: IsAndroid: true");
        return true;
    }

    @JavascriptInterface
    public boolean IsSchemeAvailable(String scheme)
    {
        GSLogger.d("GSWebView [js]: IsSchemeAvailable: " + scheme + " (that's an iOS call, try to avoid for Android, will always return true");
        return true;
    }

    @JavascriptInterface
    public boolean IsIOS()
    {
        GSLogger.d("GSWebView [js]: IsIOS: false");
        return false;
    }

    @JavascriptInterface
    public boolean IsSchemeSupported(String schemeURL)
    {
        GSLogger.d("GSWebView [js]: IsSchemeSupported: " + schemeURL);

        boolean result = false;

        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeURL));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityInfo activityInfo = intent.resolveActivityInfo(activity.getPackageManager(), 0);

            GSLogger.d("GSWebView [js]: IsSchemeSupported: Activity info: " + (activityInfo != null ? "found" : "not found"));

            result = activityInfo != null && activityInfo.exported;
        }
        catch(Exception exc)
        {
            GSLogger.d("GSWebView [js]: IsSchemeSupported: exception: " + exc.getMessage());
        }

        GSLogger.d("GSWebView [js]: IsSchemeSupported: " + (result ? "yse" : "no"));

        GSWebViewService.services.RecordInnerEvent(
                new AdsEvent("gswebview_js_is_scheme_supported")
                        .With("result", result)
                        .With("scheme", schemeURL)
        );

        return result;
    }

    @JavascriptInterface
    public String GetStoreLink(String appName)
    {
        GSLogger.d("GSWebView [js]: GetStoreLink: " + appName);
        String schemeURL = "https://play.google.com/store/apps/details?id=" + appName + "&hl=en";
        GSLogger.d("GSWebView [js]: GetStoreLink: " + schemeURL);
        return schemeURL;
    }

    @JavascriptInterface
    public boolean ShowStore()
    {
        GSLogger.d("GSWebView [js]: ShowStore: that's an iOS call, try to avoid for Android, will always do nothing");
        return true;
    }
}
