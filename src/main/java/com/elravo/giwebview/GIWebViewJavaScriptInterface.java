/*
 * Exposes native calls to the page under the JavaScript name GIWebViewJS, which
 * GIWebView.startView registers. It launches other apps or URI schemes through the stored activity
 * and checks whether a package or scheme can be handled. It also forwards page events and data
 * requests to the shared GIWebViewService.listener and closes the web view in whichever mode hosts
 * it. PerformApp, PerformScheme, Close, Event, GetData and the two Is...Supported checks record a
 * stats event through GIWebViewService.services, so that service must be constructed first, while
 * the platform queries just return fixed values.
 */
package com.elravo.giwebview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.utils.GILogger;

import org.json.JSONObject;

public class GIWebViewJavaScriptInterface
{
    /**
     * The activity that hosts the WebView: a GIWebView in activity mode, or the caller's activity
     * in embedded mode.
     */
    private Activity activity = null;

    GIWebViewJavaScriptInterface(@NonNull Activity theActivity)
    {
        GILogger.d("GIWebView [js]: created, activity: " + theActivity.toString());
        activity = theActivity;
    }

    @JavascriptInterface
    public boolean CanShowStore()
    {
        GILogger.d("GIWebView [js]: CanShowStore: that's an iOS call, try to avoid for Android, will always return true");
        // Fixed answer for the page; no check is made.
        return true;
    }

    @JavascriptInterface
    public void PerformApp(String appName)
    {
        GILogger.d("GIWebView [js]: PerformApp: " + appName);

        boolean started = false;

        try
        {
            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // entry. addFlags then throws, the catch logs it and started stays false. NEW_TASK
            // lets the target start in its own task.
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(appName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);

            started = true;

            GILogger.d("GIWebView [js]: PerformApp: started activity");
        }
        catch(Exception ex)
        {
            GILogger.d("GIWebView [js]: PerformApp: exception: " + ex.getMessage());
        }

        GIWebViewService.services.RecordInnerEvent(
                new AdsEvent("gswebview_js_app_start")
                .With("started", started)
                .With("app", appName)
        );

        GILogger.d("GIWebView [js]: PerformApp: failed");
    }

    @JavascriptInterface
    public boolean IsAppSupported(String appName)
    {
        GILogger.d("GIWebView [js]: IsAppSupported: " + appName);

        // true when PackageManager knows the package and false for an unknown name. Only
        // NameNotFoundException is caught.
        boolean result = true;

        PackageManager pm = activity.getPackageManager();

        try
        {
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            result = false;
            GILogger.d("GIWebView [js]: IsSchemeSupported: exception: " + ex.getMessage());
        }

        GILogger.d("GIWebView [js]: IsAppSupported: " + (result ? "yse" : "no"));

        GIWebViewService.services.RecordInnerEvent(
                new AdsEvent("gswebview_js_is_app_supported")
                        .With("result", result)
                        .With("app", appName)
        );

        return result;
    }

    @JavascriptInterface
    public void PerformScheme(String schemeURL)
    {
        GILogger.d("GIWebView [js]: PerformScheme: " + schemeURL);

        boolean started = false;

        try
        {
            // Hands the URI to whatever activity handles ACTION_VIEW; with no handler
            // startActivity throws, which is caught and leaves started false.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeURL));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);

            started = true;

            GILogger.d("GIWebView [js]: PerformScheme: started activity");
        }
        catch(Exception ex)
        {
            GILogger.d("GIWebView [js]: PerformScheme: exception: " + ex.getMessage());
        }

        GIWebViewService.services.RecordInnerEvent(
                new AdsEvent("gswebview_js_scheme_start")
                        .With("started", started)
                        .With("scheme", schemeURL)
        );

        GILogger.d("GIWebView [js]: PerformScheme: failed");
    }

    @JavascriptInterface
    public void Close()
    {
        GILogger.d("GIWebView [js]: Close");

        // In activity mode finishing sets RESULT_OK; in embedded mode the view is removed on the
        // UI thread. The event is recorded after the close has been requested.
        if (activity instanceof GIWebView)
            ((GIWebView)activity).finishActivity();
        else
            GIWebView.finishView(activity);

        GIWebViewService.services.RecordInnerEvent(
                new AdsEvent("gswebview_js_close")
        );
    }

    @JavascriptInterface
    public void Event(String type, String data)
    {
        GILogger.d("GIWebView [js]: Event: " + type + ", payload: " + data);

        GIWebViewListener listener = GIWebViewService.listener;

        if (listener != null)
        {
            // The listener receives null data when the payload is not a JSON object, for example
            // "[1]" or "abc", while the raw string is still recorded.
            JSONObject jsonData = null;

            try
            {
                jsonData = new JSONObject(data);
            }
            catch(Exception ex)
            {
                GILogger.d("GIWebView [js]: Event: cannot convert string to JSON: " + ex.getMessage());
            }

            listener.OnEvent(type, jsonData);
        }

        GIWebViewService.services.RecordInnerEvent(
                new AdsEvent("gswebview_js_event")
                        .With("name", type)
                        .With("payload", data)
        );
    }

    @JavascriptInterface
    public String GetData(String scope)
    {
        GILogger.d("GIWebView [js]: GetData: " + scope);

        // Stays null when no listener is set, when the listener throws, or when the listener keeps
        // the default OnDataRequested.
        String result = null;

        GIWebViewListener listener = GIWebViewService.listener;
        if (listener != null)
        {
            try
            {
                result = listener.OnDataRequested(scope);
            }
            catch (Exception ex)
            {
                GILogger.w("GIWebView [js]: GetData: exception: " + ex.getMessage());
            }
        }
        else
        {
            GILogger.w("GIWebView [js]: GetData: listener isn't settled, data cannot be requested");
        }

        GIWebViewService.services.RecordInnerEvent(
                new AdsEvent("gswebview_js_get_data")
                        .With("key", scope)
        );

        return result;
    }

    @JavascriptInterface
    public boolean IsAndroid()
    {
        GILogger.d("GIWebView [js]: IsAndroid: true");
        return true;
    }

    @JavascriptInterface
    public boolean IsSchemeAvailable(String scheme)
    {
        GILogger.d("GIWebView [js]: IsSchemeAvailable: " + scheme + " (that's an iOS call, try to avoid for Android, will always return true");
        return true;
    }

    @JavascriptInterface
    public boolean IsIOS()
    {
        GILogger.d("GIWebView [js]: IsIOS: false");
        return false;
    }

    @JavascriptInterface
    public boolean IsSchemeSupported(String schemeURL)
    {
        GILogger.d("GIWebView [js]: IsSchemeSupported: " + schemeURL);

        boolean result = false;

        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeURL));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // resolveActivityInfo gives null when no activity handles the intent. The result is
            // true only for a resolved, exported activity, since an activity of another app can be
            // started only when exported. Any exception, such as a null URL, yields false.
            ActivityInfo activityInfo = intent.resolveActivityInfo(activity.getPackageManager(), 0);

            GILogger.d("GIWebView [js]: IsSchemeSupported: Activity info: " + (activityInfo != null ? "found" : "not found"));

            result = activityInfo != null && activityInfo.exported;
        }
        catch(Exception exc)
        {
            GILogger.d("GIWebView [js]: IsSchemeSupported: exception: " + exc.getMessage());
        }

        GILogger.d("GIWebView [js]: IsSchemeSupported: " + (result ? "yse" : "no"));

        GIWebViewService.services.RecordInnerEvent(
                new AdsEvent("gswebview_js_is_scheme_supported")
                        .With("result", result)
                        .With("scheme", schemeURL)
        );

        return result;
    }

    @JavascriptInterface
    public String GetStoreLink(String appName)
    {
        GILogger.d("GIWebView [js]: GetStoreLink: " + appName);
        // Built without checking or encoding the name; for example "com.example.game" gives
        // ...details?id=com.example.game&hl=en.
        String schemeURL = "https://play.google.com/store/apps/details?id=" + appName + "&hl=en";
        GILogger.d("GIWebView [js]: GetStoreLink: " + schemeURL);
        return schemeURL;
    }

    @JavascriptInterface
    public boolean ShowStore()
    {
        GILogger.d("GIWebView [js]: ShowStore: that's an iOS call, try to avoid for Android, will always do nothing");
        // Fixed answer; nothing is opened.
        return true;
    }
}
