/*
 * Shows a web page full-screen in one of two ways: as its own activity, where onCreate applies
 * window and orientation settings from the launching intent, or inflated into a caller's view
 * group through createView. Both paths hand the inflated layout to startView. startView sets up
 * the WebView, registers the GIWebViewJS bridge and loads either the target URL or an interim
 * embedded page. The static rootView and containerView remember the embedded view so finishView
 * can remove it later. Removing it detaches it, which runs cleanupView to drop the bridge, send
 * OnClosed to the listener and clear those fields, while the activity path closes through
 * finishActivity and onDestroy runs the same cleanup.
 */
package com.elravo.giwebview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import android.app.Activity;

import com.elravo.giservices.utils.GILogger;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GIWebView extends Activity
{
    /**
     * Set only by createView and cleared by cleanupView; finishView removes rootView from
     * containerView, so both must belong to the same embedded show.
     */
    private static View rootView;
    private static ViewGroup containerView;

    /**
     * Embedded mode inflates without attaching and then adds the view to root itself, so root is
     * the parent that finishView later removes it from. The intent carries the same extras as an
     * activity launch, so startView reads them the same way.
     */
    static void createView(@NonNull ViewGroup root, Intent intent, @NonNull final Activity activity)
    {
        GILogger.d("GIWebView [view]: CreateView: started");

        View view = activity.getLayoutInflater().inflate(R.layout.activity_webview, root, false);
        root.addView(view);

        containerView = root;
        rootView = view;

        // In embedded mode the close button removes the view instead of finishing an activity, so
        // no activity result is produced for this path.
        Button buttonClose = view.findViewById(R.id.ButtonClose);
        buttonClose.setOnClickListener(v -> {
            GIWebView.finishView(activity);
        });

        // Any removal of the view, by finishView or by the host, detaches it and so triggers
        // cleanupView, which is where OnClosed fires for embedded views.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) { }

            @Override
            public void onViewDetachedFromWindow(View v) {
                GIWebView.detachView(v);
            }
        });

        startView(view, intent, activity);
    }

    static void detachView(View view)
    {
        cleanupView(view);
    }

    @Override
    public void onBackPressed()
    {
        GILogger.d("GIWebView [view]: onBackPressed");

        // Back finishes with RESULT_OK just like the close button, so the caller's OnResult
        // receives true in both cases.
        finishActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        GILogger.d("GIWebView [view]: onCreate: started");

        // Must run before super.onCreate and setContentView, because a window feature cannot be
        // requested once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // Lays content out behind the system bars and hides them; IMMERSIVE keeps them hidden
        // while still letting a swipe reveal them.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
        );

        setContentView(R.layout.activity_webview);

        Button buttonClose = findViewById(R.id.ButtonClose);
        buttonClose.setOnClickListener(v -> {
            finishActivity();
        });

        Intent intent = getIntent();

        // The extra holds an enum name written by GIWebViewService, so valueOf maps it back; for
        // example "SensorLandscape" selects SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
        String orientation = intent.getStringExtra("gswebview_orientation");
        GIWebViewOrientation theOrientation = GIWebViewOrientation.valueOf(orientation);
        if (theOrientation == GIWebViewOrientation.FullSensor)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        else if (theOrientation == GIWebViewOrientation.Landscape)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if (theOrientation == GIWebViewOrientation.Portrait)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (theOrientation == GIWebViewOrientation.Sensor)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else if (theOrientation == GIWebViewOrientation.SensorLandscape)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else if (theOrientation == GIWebViewOrientation.SensorPortrait)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else if (theOrientation == GIWebViewOrientation.Locked)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        else
            GILogger.e("GIWebView [view]: onCreate: unsupported orientation passed: " + orientation);

        // android.R.id.content is the frame holding the layout just set, so startView finds the
        // same view IDs it finds in embedded mode.
        startView(findViewById(android.R.id.content), intent, this);
    }

    @Override
    protected void onDestroy()
    {
        GILogger.d("GIWebView [view]: onDestroy");
        // Reaches the WebView through the content frame; this also sends OnClosed and clears the
        // static embedded-view fields.
        cleanupView(findViewById(android.R.id.content));
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }


    @Override
    protected void onStart() {
        GILogger.d("GIWebView [view]: onStart");
        super.onStart();
    }

    /**
     * A new map is built for every load, so each request, including navigations rerouted through
     * shouldOverrideUrlLoading, carries the marker header and the current version.
     */
    private static Map<String, String> getCustomHeaders()
    {
        Map<String, String> customHeaders = new HashMap<String, String>();
        customHeaders.put("X-GI-Webview", "1");
        customHeaders.put("X-GI-Webview-Version", version);
        GILogger.d("GIWebView [view]: GetCustomHeaders: custom headers: " + customHeaders.toString());
        return customHeaders;
    }

    /**
     * Shared by all shows; startView overwrites it from the intent before any load, so the headers
     * report the version sent with the latest show.
     */
    private static String version = "unknown";

    @SuppressLint("SetJavaScriptEnabled")
    private static void startView(View view, Intent intent, Activity activity)
    {
        // Stored before anything is loaded so that getCustomHeaders already uses it for the first
        // request below.
        version = intent.getStringExtra("gswebview_version");

        if (view == null)
        {
            GILogger.d("GIWebView [view]: Start: passed root layout is null");
        }
        else
        {
            view.findViewById(R.id.ButtonApp).setVisibility(View.GONE);
            view.findViewById(R.id.ButtonAppFrame).setVisibility(View.GONE);

            // The service writes "1" or "0"; any value other than "1" hides both the close button
            // and its frame.
            String enableCloseButton = intent.getStringExtra("gswebview_enable_close_button");
            boolean enableClose = enableCloseButton.equals("1");

            FrameLayout closeFrame = view.findViewById(R.id.ButtonCloseFrame);
            Button buttonClose = view.findViewById(R.id.ButtonClose);
            buttonClose.setVisibility(enableClose ? View.VISIBLE : View.GONE);
            closeFrame.setVisibility(enableClose ? View.VISIBLE : View.GONE);
            buttonClose.setText(" X ");

            final WebView webView = view.findViewById(R.id.webview);

            // setSafeBrowsingEnabled exists only from API 26; older devices keep their default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                WebSettings webSettings = webView.getSettings();
                webSettings.setSafeBrowsingEnabled(false);
            }

            try
            {
                // Together with LOAD_NO_CACHE below, this drops cached copies so every request
                // goes to the network; a failure here is only logged and setup continues.
                webView.clearCache(true);
            }
            catch(Exception ex)
            {
                GILogger.e("GIWebView [view]: Start: Failed to clear cache for view: " + ex.getMessage());
            }

            WebSettings webSettings = webView.getSettings();
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setAllowFileAccess(true);

            // Both error overloads only log: older API levels call the four-argument form and
            // newer ones the request form.
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
                {
                    GILogger.e("GIWebView: onReceivedError: " + error.getDescription() + " (code: " + error.getErrorCode() + "), request: " + request.getUrl());
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                    GILogger.e("GIWebView: onReceivedError: " + description + " (" + errorCode + "), url: " + failingUrl);
                }

                // Runs after every finished page load, so OnShowed can arrive more than once per
                // show, for example once for the interim page and once for a page it then loads.
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    GILogger.d("GIWebView [view]: Start: onPageFinished: " + url);

                    GIWebViewListener listener = GIWebViewService.listener;
                    if (listener != null)
                        listener.OnShowed();

                    // Posted so the script runs after this callback returns, telling the page that
                    // the GIWebViewJS bridge is ready.
                    webView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            GILogger.d("GIWebView [view]: Start: onPageFinished: calling GIWebViewJS_onInstalled()");
                            try
                            {
                                webView.evaluateJavascript("GIWebViewJS_onInstalled();", null);
                            }
                            catch (Exception ex)
                            {
                                GILogger.e("GIWebView [view]: Start: onPageFinished: something is wrong with calling GIWebViewJS_onInstalled(): " + ex.getMessage());
                            }
                        }
                    });
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Every navigation is taken over and reloaded in this same WebView with the
                    // custom headers, so links and redirects also carry them.
                    Map<String, String> customHeaders = getCustomHeaders();
                    view.loadUrl(url, customHeaders);

                    return true; // true if the host application wants to leave the current WebView and handle the url itself, otherwise return false
                }

                @RequiresApi(api = Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                {
                    Map<String, String> customHeaders = getCustomHeaders();
                    view.loadUrl(request.getUrl().toString(), customHeaders);

                    return true; // true if the host application wants to leave the current WebView and handle the url itself, otherwise return false
                }
            });

            // JavaScript is enabled and the bridge added before any load, so the first page can
            // already call GIWebViewJS.
            webView.getSettings().setJavaScriptEnabled(true);
            // The bridge receives the hosting activity, which lets its Close tell activity mode
            // apart from embedded mode.
            webView.addJavascriptInterface(new GIWebViewJavaScriptInterface(activity), "GIWebViewJS");

            String theURL = intent.getStringExtra("gswebview_url");

            GILogger.d("GIWebView [view]: Start: url found: " + theURL);

            // With the interim flag set, an HTML asset is loaded with the target URL substituted
            // into it. An empty asset falls back to loading the URL directly, the same as when the
            // flag is off.
            if (intent.getBooleanExtra("gswebview_interim_embedded_page", false))
            {
                GILogger.d("GIWebView [view]: Start: try to use embedded page");

                String embeddedPage = GIWebViewService.services.LoadFile("interim_webview.html");

                if (!embeddedPage.isEmpty())
                {
                    GILogger.d("GIWebView [view]: Start: embedded view was successfully loaded, will use it");

                    // A missing URL becomes an empty string so replace never receives null.
                    embeddedPage = embeddedPage.replace("METAURL", theURL == null ? "" : theURL);

                    try
                    {
                        // replaceAll treats $ and backslash in the replacement as special, so such
                        // a color throws; the catch logs it and leaves the later placeholders
                        // unreplaced. The default colors apply only when the extra is absent.
                        embeddedPage = embeddedPage.replaceAll("METABACKCOLOR_DEFAULT", intent.hasExtra("gswebview_interim_embedded_page_background") ? intent
                                .getStringExtra("gswebview_interim_embedded_page_background") : "#fafafa");

                        embeddedPage = embeddedPage.replaceAll("METASPINNERCOLOR_DEFAULT", intent.hasExtra("gswebview_interim_embedded_page_spinner_color") ? intent
                                .getStringExtra("gswebview_interim_embedded_page_spinner_color") : "#ff5722");

                        embeddedPage = embeddedPage.replaceAll("METABACKCOLOR_DARK", "#212121");

                        embeddedPage = embeddedPage.replaceAll("METASPINNERCOLOR_DARK", "#f4511e");
                    }
                    catch(Exception ex)
                    {
                        GILogger.e("GIWebView [view]: Start: Failed to set colors passed: " + ex.getMessage());
                    }

                    // Base64 keeps characters such as # or % in the page from being read as URL
                    // syntax; a null MIME type loads it as text/html.
                    webView.loadData(Base64.encodeToString(embeddedPage.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), null, "base64");
                }
                else
                {
                    GILogger.d("GIWebView [view]: Start: direct load of a target URL");

                    Map<String, String> customHeaders = getCustomHeaders();
                    webView.loadUrl(theURL, customHeaders);
                }
            }
            else
            {
                GILogger.d("GIWebView [view]: Start: direct load of a target URL");

                Map<String, String> customHeaders = getCustomHeaders();
                webView.loadUrl(theURL, customHeaders);
            }

            // The WebView and header are shown only after loading has started, and the SurfaceView
            // part of the layout is hidden in both modes.
            webView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.topheader).setVisibility(View.VISIBLE);
            view.findViewById(R.id.SurfaceView).setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every embedded detach and every activity destroy. If the WebView cannot be found,
     * the bridge removal fails and is logged, but OnClosed is still sent.
     */
    private static void cleanupView(View view)
    {
        try
        {
            WebView webView = view.findViewById(R.id.webview);
            webView.removeJavascriptInterface("GIWebViewJS");
        }
        catch (Exception ex)
        {
            GILogger.e("GIWebView [view]: Finish: Failed to clear js: " + ex.getMessage());
        }

        GIWebViewListener listener = GIWebViewService.listener;
        if (listener != null)
            listener.OnClosed();

        containerView = null;
        rootView = null;
    }

    /**
     * Sets RESULT_OK with an empty intent, which GIWebViewService.OnActivityResult turns into
     * OnResult(true).
     */
    void finishActivity()
    {
        GILogger.d("GIWebView [view]: FinishActivity");
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        finish();
    }

    static void finishView(Activity activity)
    {
        // Callers include the JS bridge, whose calls arrive on a background thread, while view
        // removal has to happen on the UI thread.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                GILogger.d("GIWebView [view]: FinishView");

                try
                {
                    // When no embedded view is shown, containerView is null and the exception is
                    // caught and logged. A successful removal detaches the view, which runs
                    // cleanupView.
                    containerView.removeView(rootView);
                }
                catch(Exception ex)
                {
                    GILogger.e("GIWebView [view]: FinishView: " + ex.getMessage());
                }
            }
        });
    }
}
