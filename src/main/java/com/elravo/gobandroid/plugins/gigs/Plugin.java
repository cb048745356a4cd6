/*
 * Bridges a host activity and the GIServices SDK. The constructor builds the deep-link objects
 * from the given sender. onActivityCreated reads its settings from app resources, then creates and
 * starts GIServices and gets the ads, traffic, webview and D2D services from it. Later lifecycle
 * calls, setUser, the log methods and the video, interstitial, winner and webview methods all go
 * through fields assigned there, so onActivityCreated must run first. The user id passed to
 * setUser is kept in SharedPreferences and handed to InitTraf on the next onActivityCreated.
 */
package com.elravo.gobandroid.plugins.gigs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.elravo.giads.GIAds;
import com.elravo.giservices.GIService;
import com.elravo.giservices.GIServices;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.utils.AdsOrientation;
import com.elravo.gitraf.GITraf;
import com.elravo.giwebview.GIWebViewListener;
import com.elravo.giwebview.GIWebViewOrientation;
import com.elravo.giwebview.GIWebViewParams;
import com.elravo.giwebview.GIWebViewService;
import com.elravo.gobandroid.plugins.interop.Error;
import com.elravo.gobandroid.plugins.interop.IHandlerRegistry;
import com.elravo.gobandroid.plugins.interop.IHandlerRegistry.IResolverOut;
import com.elravo.gobandroid.plugins.interop.ISenderFactory;
import com.elravo.gobandroid.plugins.interop.Optional;
import com.elravo.gobandroid.plugins.interop.Result;
import com.elravo.gobandroid.plugins.interop.StringBox;

import org.json.JSONObject;

public class Plugin {
    private static final String TAG = "GIGSPlugin";

    private GIServices services;
    private GIAds ads;
    private GITraf traf;
    private GIWebViewService webView;
    private GIService elteNix;

    private VideoAds videoAds;
    private Interstitials interstitials;
    private DeeplinkForwarder deeplinkForwarder;

    /**
     * Holds the creating activity and stays null until onActivityCreated runs; the user-id helpers
     * check it and launchMediationTestSuite passes it on.
     */
    private Context context;
    /**
     * May be null, in which case launchMediationTestSuite does nothing.
     */
    private final IMediationTestSuiteLauncher mediationTestSuite;

    private final DeepLinkHandler deepLinkHandler;
    /**
     * A private SharedPreferences file whose only key here is the last user id, written by
     * setLastSessionUserId and read back by getLastSessionUserId.
     */
    private static final String PREFS_FILENAME = "GIGS_PREFS";
    private static final String PREFS_LAST_USERID_KEY = "GIGS_LAST_USERID";

    public Plugin(
            ISenderFactory.ISyncInOutSender<StringBox, Result<Object, Error>> sender,
            IMediationTestSuiteLauncher mediationTestSuite
    ) {
        this.mediationTestSuite = mediationTestSuite;
        // The forwarder is built around the same handler that getDeepLinkUrl reads, and both exist
        // before any activity callback, so onActivityNewIntent and getDeepLinkUrl need no prior
        // onActivityCreated.
        this.deepLinkHandler = new DeepLinkHandler(sender);
        this.deeplinkForwarder = new DeeplinkForwarder(this.deepLinkHandler);
    }

    /**
     * Initializes plugin.
     */
    void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "Plugin:onActivityCreated");

        // All settings come from app resources, so a missing R.string or R.bool entry throws
        // Resources.NotFoundException here, before any service is created.
        final String gigsProjectId = activity.getString(R.string.GIGSProjectId);
        final String awsSenderId = activity.getString(R.string.GIGSAwsSenderId);
        final String awsSenderUri = activity.getString(R.string.GIGSAwsSenderUri);
        final String googleDevKey = activity.getString(R.string.GIGSGoogleDevKey);
        final String appsFlyerId = activity.getString(R.string.GIGSAppsFlyerId);
        final String elteNixAppId = activity.getString(R.string.GIGSElteNixAppId);
        final String elteNixSecretKey = activity.getString(R.string.GIGSElteNixSecretKey);
        final boolean gigsDebug = activity.getResources().getBoolean(R.bool.GIGSDebug);

        // When the flag is false, the logging setting is left as it is rather than turned off.
        if (gigsDebug) {
            Log.d(TAG, "GIGSDebug flag is true. Enabling debug mode.");
            GIServices.SetLogging(true);
        }

        // This must come before getLastSessionUserId below; without a context that method returns
        // null instead of the stored id.
        context = activity;

        // A static field, so it is set for every GISettings user, before GIServices is
        // constructed.
        GISettings.PUBLIC_KEY = googleDevKey;

        Application application = activity.getApplication();
        services = new GIServices(application, gigsProjectId);
        services.Init(activity);
        // The forwarder is registered as the services listener before OnCreate and before its own
        // OnActivityCreate at the end of this method.
        services.SetListener(deeplinkForwarder);
        services.GetStats().ActivateAWSSender(activity, awsSenderId, awsSenderUri, true);
        services.OnCreate();

        // Ads must exist before VideoAds and Interstitials are built below, and before forceWinner
        // is called.
        ads = (GIAds)services.InitAds(activity);
        GIAds.SetAllowedOrientations(AdsOrientation.Landscape);
        // context is already set here, so on a first launch this yields the empty-string default,
        // not null.
        final String userId = getLastSessionUserId();
        traf = (GITraf)services.InitTraf(appsFlyerId, userId);
        webView = (GIWebViewService)services.InitWebview(activity);
        elteNix = services.InitD2D(elteNixAppId, elteNixSecretKey);

        videoAds = new VideoAds(activity, ads);
        interstitials = new Interstitials(activity, ads);

        deeplinkForwarder.OnActivityCreate(activity);
    }

    void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "Plugin:onActivityDestroyed");
        // Only forwards to services; no fields are cleared, so a later onActivityCreated
        // overwrites them.
        services.OnDestroy();
    }

    void onActivityNewIntent(Activity activity, Intent intent) {
        deeplinkForwarder.OnActivityNewIntent(intent);
    }

    void onActivityResumed(Activity activity) {
        Log.d(TAG, "Plugin:onActivityResumed");
        services.OnResume(activity);
    }

    void onActivityPaused(Activity activity) {
        Log.d(TAG, "Plugin:onActivityPaused");
        services.OnPause(activity);
    }

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "Plugin:onActivityResult");
        services.OnActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Sets user params for GIGS.
     */
    void setUser(User user) {
        Log.d(TAG, "Plugin:SetUser");

        // Passes each User field to the matching services setter, daysSinceInstal included.
        services.WithUser(user.userId);
        services.WithCountry(user.country);
        services.WithOrganic(user.organic);
        services.WithIap(user.paying);
        services.WithDaysSinceInstall(user.daysSinceInstal);

        // Stored so that the next onActivityCreated can pass this id to InitTraf before any
        // setUser call.
        setLastSessionUserId(user.userId);
    }

    /**
     * Logs custom GIGS event.
     */
    void logCustomEvent(CustomEvent event) {
        Log.d(TAG, "Analytics:LogCustomEvent");

        // Attributes are added first, then metrics; each With result is kept as the event for the
        // next step.
        AdsEvent customEvent = new AdsEvent(event.name);

        for (CustomEvent.Attribute attribute : event.attributes) {
            customEvent = customEvent.With(attribute.name, attribute.value);
        }

        for (CustomEvent.Metric metric : event.metrics) {
            // Each metric value is converted with intValue before it is recorded.
            customEvent = customEvent.With(metric.name, metric.value.intValue());
        }

        services.RecordCustomEvent(customEvent);
    }

    /**
     * Logs level-up GIGS event.
     */
    void logLevelUp(int level) {
        Log.d(TAG, "Analytics:LogLevelUp");
        services.GetStats().EventLevelUp(level);
    }

    /**
     * Should be called when loading starts.
     */
    void logStartLoading() {
        Log.d(TAG, "Analytics:LogStartLoading");
        services.GetStats().EventStartLoading();
    }

    /**
     * Should be called when loading finished.
     */
    void logFinishLoading() {
        Log.d(TAG, "Analytics:LogFinishLoading");
        services.GetStats().EventFinishLoading();
    }

    /**
     * Should be called when tutorial starts.
     */
    void logTutorialStart() {
        Log.d(TAG, "Analytics:LogTutorialStart");
        services.GetStats().EventTutorialStart();
    }

    /**
     * Should be called when tutorial step detected.
     */
    void logTutorialStep(String step) {
        Log.d(TAG, "Analytics:LogTutorialStep");
        services.GetStats().EventTutorialStep(step);
    }

    /**
     * Should be called when tutorial finishes.
     */
    void logTutorialFinish() {
        Log.d(TAG, "Analytics:LogTutorialFinish");
        services.GetStats().EventTutorialFinish();
    }

    /**
     * Should be called when assets download starts.
     */
    void logAssetsDownloadStart(AssetsDownloadArgs args) {
        Log.d(TAG, "Analytics:LogAssetsDownloadStart");
        // Start and finish pass the same five AssetsDownloadArgs fields in the same order.
        services.GetStats().EventAssetsDownloadStartWithType(
            args.assetType,
            args.size,
            args.timeSpent,
            args.assetStatus,
            args.connectionType
        );
    }

    /**
     * Should be called when assets download finishes.
     */
    void logAssetsDownloadFinish(AssetsDownloadArgs args) {
        Log.d(TAG, "Analytics:LogAssetsDownloadFinish");
        services.GetStats().EventAssetsDownloadFinishWithType(
            args.assetType,
            args.size,
            args.timeSpent,
            args.assetStatus,
            args.connectionType
        );
    }

    /**
     * Should be called when user made purchase.
     */
    void logPurchase(PurchaseArgs args) {
        Log.d(TAG, "Analytics:LogPurchase");
        // The order differs from the PurchaseArgs constructor: here validated is passed before
        // name.
        services.GetStats().EventPurchase(
            args.originalJson,
            args.signature,
            args.price,
            args.currency,
            args.sku,
            args.amount,
            args.validated,
            args.name,
            args.sandbox
        );
    }

    /**
     * Should be called when splash screen shown.
     */
    void logSplashShown() {
        Log.d(TAG, "Analytics:LogSplashShown");
        services.GetStats().EventSplashShown();
    }

    /**
     * Toggles loading indicator.
     */
    void setLoadingEnabled(boolean enabled) {
        Log.d(TAG, "Plugin:SetLoadingEnabled");
        services.SetLoadingEnabled(enabled);
    }

    /**
     * Presents webview.
     */
    void showWebView(final WebViewArgs args, final IHandlerRegistry.IResolver resolver) {
        Log.d(TAG, "Plugin:ShowWebView");

        // The listener set here holds only this call's resolver; of its four callbacks only
        // OnClosed does anything.
        webView.SetListener(new GIWebViewListener() {
            @Override
            public void OnShowed() {

            }

            @Override
            public void OnClosed() {
                // tryResolve returns false if this resolver was already resolved, so a repeated
                // close is logged rather than resolved twice.
                if (!resolver.tryResolve()) {
                    Log.e(TAG, "Plugin:ShowWebView:GIWebViewListener:OnClosed: Multiple GIWebViewListener:OnClosed calls detected");
                }
            }

            @Override
            public void OnResult(boolean show) {

            }

            @Override
            public void OnEvent(String type, JSONObject data) {

            }
        });

        // Only url and showCloseButton are passed on, and the orientation is fixed to
        // SensorLandscape.
        webView.Show(args.url, new GIWebViewParams(args.showCloseButton, GIWebViewOrientation.SensorLandscape));
    }

    /**
     * Returns pending deeplink.
     */
    Optional<StringBox> getDeepLinkUrl() {
        Log.d(TAG, "Plugin:getDeepLinkUrl");
        // Reads from the handler shared with the forwarder; its result can be returned even before
        // onActivityCreated.
        return this.deepLinkHandler.getPendingDeepLinkUrl();
    }

    void prepareRewardedVideo(IResolverOut<Result<Object, Error>> resolver) {
        Log.d(TAG, "Plugin:prepareRewardedVideo");
        videoAds.PrepareRewardedVideo(resolver);
    }

    void showRewardedVideo(
        RewardedVideoContext args,
        IResolverOut<Result<Object, Error>> resolver
    ) {
        Log.d(TAG, "Plugin:showRewardedVideo");
        videoAds.ShowRewardedVideo(args, resolver);
    }

    void forceWinner(ForceWinnerArgs args) {
        Log.d(TAG, "Plugin:forceWinner");
        // Passes the bidder straight to the ads instance created in onActivityCreated.
        ads.SetWinner(args.bidder);
    }

    void setTestMode(boolean enable) {
        Log.d(TAG, "Plugin:SetTestMode");
        GIAds.SetDebugMode(enable, "");
    }

    void prepareInterstitial(IResolverOut<Result<Object, Error>> resolver) {
        Log.d(TAG, "Plugin:prepareInterstitial");
        interstitials.prepare(resolver);
    }

    void presentInterstitial(
        String placement,
        IResolverOut<Result<Object, Error>> resolver
    ) {
        Log.d(TAG, "Plugin:presentInterstitial");
        interstitials.present(placement, resolver);
    }

    void launchMediationTestSuite() {
        Log.d(TAG, "Plugin:launchMediationTestSuite");
        // With no launcher this is a no-op; before onActivityCreated the context handed to the
        // launcher is null.
        if (mediationTestSuite != null) {
            mediationTestSuite.launch(context);
        }
    }

    String getLastSessionUserId() {
        // Null means no context yet, which differs from the empty string returned when nothing has
        // been stored.
        if (context == null) {
            return null;
        }

        SharedPreferences prefs = context.getSharedPreferences(
            PREFS_FILENAME, Context.MODE_PRIVATE
        );

        // Falls back to an empty string when the key was never written.
        String lastUserId = prefs.getString(PREFS_LAST_USERID_KEY, "");

        return lastUserId;
    }

    void setLastSessionUserId(String userId) {
        if (context == null) {
            return;
        }

        // A null id is stored as an empty string, so reading it back gives the same value as a
        // never-written key.
        userId = userId != null
            ? userId
            : "";

        SharedPreferences prefs = context.getSharedPreferences(
            PREFS_FILENAME, Context.MODE_PRIVATE
        );

        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting failure.
        prefs.edit()
             .putString(PREFS_LAST_USERID_KEY, userId)
             .apply();
    }
}
