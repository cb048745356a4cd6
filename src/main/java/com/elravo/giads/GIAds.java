/*
 * Coordinates rewarded video, interstitial, native and banner ads across several ad network
 * integrations for one Android activity. Init must run before the other methods, because it
 * creates the collections and helper managers they use. Integrations arrive through
 * OnIntegrationActive and are stored by WithIntegration. Prepare calls made before the services
 * are initialised, or while loading is disabled, are queued and later replayed by LoadingEnabled
 * or OnSettingsUpdated, or failed by OnSettingsFailed. Each live Prepare call builds a slot of
 * bidders, runs an auction, asks the winning bidder for a displayer and loads it, caching default
 * results. Show calls record the active displayer and its stats, and the Finished callbacks clear
 * it.
 */
package com.elravo.giads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookSdk;
import com.elravo.giads.banners.AdsBannerDisplayListener;
import com.elravo.giads.banners.AdsBannerDisplayer;
import com.elravo.giads.banners.AdsBannerEnum;
import com.elravo.giads.banners.AdsBannerRequestListener;
import com.elravo.giads.banners.BannerManager;
import com.elravo.giads.cache.AdsCache;
import com.elravo.giads.callback.ServerCallbackManager;
import com.elravo.giads.consent.ConsentManager;
import com.elravo.giads.interstitial.AdsDisplayInterstitialListener;
import com.elravo.giads.interstitial.AdsDisplayerInterstitial;
import com.elravo.giads.interstitial.AdsRequestInterstitialListener;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.InterstitialBidder;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.interstitial.auctions.InterstitialAuction;
import com.elravo.giads.interstitial.auctions.InterstitialAuctionListener;
import com.elravo.giads.interstitial.auctions.InterstitialAuctionResult;
import com.elravo.giads.mediators.ActivityLifecycleListener;
import com.elravo.giads.mediators.admob.AdmobIntegration;
import com.elravo.giads.mediators.admob.AdmobMediator;
import com.elravo.giads.mediators.admob.AdmobNativeMediator;
import com.elravo.giads.mediators.facebook.FacebookIntegration;
import com.elravo.giads.mediators.facebook.FacebookMediator;
import com.elravo.giads.mediators.facebook.FacebookNativeMediator;
import com.elravo.giads.mediators.pollfish.PollfishIntegration;
import com.elravo.giads.mediators.unity.UnityIntegration;
import com.elravo.giads.mediators.unity.UnityMediator;
import com.elravo.giads.mediators.vungle.VungleIntegration;
import com.elravo.giads.mediators.vungle.VungleMediator;
import com.elravo.giads.mediators.gi.GiMediator;
import com.elravo.giads.mediators.gi.InhouseMediator;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsRequestListener;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.RewardedBidder;
import com.elravo.giads.rewarded.auctions.RewardedAuction;
import com.elravo.giads.rewarded.auctions.RewardedAuctionListener;
import com.elravo.giads.rewarded.auctions.RewardedAuctionResult;
import com.elravo.giads.timers.AdsTimer;
import com.elravo.giservices.GIService;
import com.elravo.giservices.GIServices;
import com.elravo.giservices.User;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.stats.AdsRequestPersonalizedEnum;
import com.elravo.giservices.stats.Stats;
import com.elravo.giservices.utils.AdsOrientation;
import com.elravo.giservices.utils.GIDownloadQueue;
import com.elravo.giservices.utils.GILogger;
import com.elravo.giservices.utils.GIUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GIService so the host services object can forward lifecycle, settings, user,
 * connectivity and activity-result events. The user and session setters fan out to every
 * registered integration.
 */
public class GIAds implements GIService
{

    /**
     * Host services object, fixed at construction, which supplies the init state, stats, user,
     * settings, download queue and error alerts.
     */
    private final GIServices services;

    /**
     * Returns the mediator class last chosen through SetWinner or SetWinnerForTest, or null if
     * neither has been called.
     */
    public Class GetWinnerForTest()
    {
        return winnerForTest;
    }

    public void SetWinnerForTest(Class winnerForTest)
    {
        this.winnerForTest = winnerForTest;
    }

    /**
     * Stays null until set, and is left unchanged by any network name that SetWinner does not map
     * to a mediator class.
     */
    private Class winnerForTest;

    /**
     * Created in Init. ShownSlot asks it for CanShow and Qualify, and OnSettingsUpdated forwards
     * settings changes to it.
     */
    private AdsTimer timers;

    /**
     * Init sets this to an empty string. ShowVideo, ShowNative and ShowInterstitial replace it
     * with their game slot, and the finish stats report it.
     */
    private String activeGameSlot;

    /**
     * Displayer that is currently being shown
     */
    private AdsDisplayer activeDisplayer;
    /**
     * Set by ShowNative and ShowInterstitial, and cleared by DisplayerInterstitialFinished only
     * when that call passes this same instance.
     */
    private AdsDisplayerInterstitial activeInterstitial;

    /**
     * Stored by ShowVideo and sent, together with impressionId, in the server callback when the
     * active video finishes.
     */
    private List<String> networkList;
    /**
     * Holds the auction impression id of the most recent video request that loaded successfully,
     * not necessarily of the displayer being shown.
     */
    private String impressionId;
    /**
     * Network of the last video or interstitial handed to ShowVideo or ShowInterstitial; empty
     * after Init. ShowNative leaves it unchanged.
     */
    private String lastNetwork;

    /**
     * Saver of activity context
     */
    private Activity activity;
    /**
     * Refers to the same object as activity. ShowDebugPopup casts it back to Activity to reach the
     * UI thread.
     */
    private Context context;

    /**
     * ProjectID used in building stats
     */
    private String projectId;

    /**
     * Array of slots handled by current Ads module
     */
    private List<AdsSlot> slots;
    /**
     * Appended to by WithIntegration while holding this list's lock. PrepareVideo,
     * PrepareInterstitial and the forwarding methods iterate it in insertion order.
     */
    private List<Integration> integrations;
    /**
     * Integrations that PrepareVideo skips. Entries are compared by identity, and the list is
     * emptied by ClearFailList on each new session.
     */
    private List<Integration> failedIntegrations;

    /**
     *  Objects which provide cache functionality
     */
    private AdsCache adsCache;

    /**
     * Number of successful video requests in a row, passed to the auction
     */
    private int successfulRequests;

    /**
     *  Preroll manager - handles all the vide-prerolling stuff
     */
    private PrerollManager preroll;

    /**
     * Insentive dispatcher - handles incoming events and passes them to listener
     */
    private InsentiveDispatcher insentive;

    /**
     * One queued Prepare call. Only the fields for one ad kind are filled, and each replay checks
     * every listener for null to decide which Prepare method to call again.
     */
    private class PendingRequest
    {
        public String projectId;
        public AdsRequestListener videoListener;
        public String videoPoolKey;
        public String bannerSlot;
        public AdsRequestInterstitialListener interstitialListener;
        public AdsBannerRequestListener bannerListener;
        public AdsInterstitialType interstitialType;
        public String interstitialSlot;
    }

    /**
     * Also serves as the lock for queuing, replaying and failing requests, so those three never
     * interleave.
     */
    private List<PendingRequest> pendingRequests;

    /**
     * Init sets this to true. While it is false, PrepareVideo, PrepareInterstitial and
     * PrepareBanner queue their requests instead of starting them.
     */
    private boolean loadingEnabled;

    private BannerManager bannerManager;
    private ServerCallbackManager serverCallback;

    /**
     * Notified in insertion order by OnResume and OnPause. An exception from one listener stops
     * the loop for the listeners after it and is only logged.
     */
    private List<ActivityLifecycleListener> lifecycleListeners;

    /**
     * Static, so it is shared by every instance. It starts false and Init resets it to false
     * through OnConsentPersonalizedAdsChangedVendor.
     */
    private static boolean admobAdsConsent = false;

    /**
     * Maps a game-slot pool key to a pool name loaded from the "rewarded_gameslot_pools" setting.
     * Entries are only added or overwritten, and the map is created in the constructor, so Init
     * does not clear it.
     */
    private HashMap<String, String> slotPools;

    /**
     * Stores the services object and creates slotPools. Every other field stays null or zero until
     * Init runs, so Init must come before the Prepare, Show and event methods.
     */
    public GIAds(GIServices services)
    {
        GILogger.d("Created GIAds");

        this.services = services;

        slotPools =  new HashMap<String, String>();
    }

    /**
     * Returns the static flag last set for vendor "PERSONALIZED_ADS_ADMOB"; it is false until such
     * a call.
     */
    public static boolean GetConsentPersonalizedAdsAdmob()
    {
        return admobAdsConsent;
    }

    /**
     * Written together with the Facebook SDK advertiser-ID collection switch whenever the
     * "PERSONALIZED_ADS_META" vendor changes.
     */
    private static boolean metaAdsConsent = false;

    /**
     * Matches the vendor by exact string equality, so any other vendor string is logged and
     * ignored. A null vendor throws NullPointerException from compareTo. The
     * "PERSONALIZED_ADS_META" branch also turns advertiser-ID collection in the Facebook SDK on or
     * off to match the flag.
     */
    public static void OnConsentPersonalizedAdsChangedVendor(String vendor, boolean flag)
    {
        GILogger.d("GIConsent [ads]: OnConsentPersonalizedAdsChangedVendor: " + vendor + ": " + flag);
        if(vendor.compareTo("PERSONALIZED_ADS_META") == 0)
        {
            GILogger.d("GIConsent [ads]: OnConsentPersonalizedAdsChangedVendor: change Meta flag");
            FacebookSdk.setAdvertiserIDCollectionEnabled(flag);
            metaAdsConsent = flag;
        }
        else if(vendor.compareTo("PERSONALIZED_ADS_ADMOB") == 0)
        {
            GILogger.d("GIConsent [ads]: OnConsentPersonalizedAdsChangedVendor: change Admob flag");
            admobAdsConsent = flag;
        }

    }

    /**
     * Static survey-consent flag. It starts false and only the vendor string "SURVEYS_POLLFISH"
     * changes it.
     */
    private static boolean pollfishConsent = false;

    public static boolean GetConsentSurveysPollfish()
    {
        return pollfishConsent;
    }

    /**
     * Any vendor other than an exact "SURVEYS_POLLFISH" only produces the log line.
     */
    public static void OnConsentSurveysChangedVendor(String vendor, boolean flag)
    {
        GILogger.d("GIConsent [ads]: OnConsentSurveysChangedVendor: " + vendor + ": " + flag);

        if(vendor.compareTo("SURVEYS_POLLFISH") == 0)
        {
            GILogger.d("GIConsent [ads]: OnConsentSurveysChangedVendor: change Pollfish flag");
            pollfishConsent = flag;
        }
    }

    /**
     * Writes a global setting, so the new orientation applies to every instance and every later
     * request.
     */
    public static void SetAllowedOrientations(AdsOrientation orientation)
    {
        AdsSettings.ALLOWED_ORIENTATION = orientation;
    }

    /**
     * Stores the flag as 1 or 0 in AdsSettings.IS_TEST, together with the test device id, for all
     * instances.
     */
    public static void SetDebugMode(boolean flag, String deviceId)
    {
        AdsSettings.IS_TEST = flag?1:0;
        AdsSettings.TEST_DEVICE_ID = deviceId;
    }

    /**
     * Passes the flag to the server callback manager and to every integration before storing it.
     * Turning loading off only affects later Prepare calls and leaves auctions that are already
     * running alone.
     */
    @Override
    public void LoadingEnabled(boolean flag)
    {
        serverCallback.SetLoadingEnabled(flag);

        loadingEnabled = flag;
        for (Integration integration : integrations)
        {
            integration.SetLoadingEnabled(flag);
        }

        // Replaying requires loading to be enabled and the services to be initialised, so each
        // replayed Prepare call passes its own guard and starts at once instead of being queued
        // again.
        if(loadingEnabled && services.IsInited())
        {
            synchronized (pendingRequests)
            {
                for (PendingRequest item : pendingRequests)
                {
                    if(item.videoListener != null)
                    {
                        PrepareVideo(item.videoListener, item.videoPoolKey);
                    }
                    if(item.interstitialListener != null)
                    {
                        PrepareInterstitial(item.interstitialSlot, item.interstitialListener, item.interstitialType);
                    }
                    if(item.bannerListener != null)
                    {
                        PrepareBanner(item.bannerSlot, item.bannerListener);
                    }
                }
                // Clearing after the loop means each queued request is replayed exactly once.
                pendingRequests.clear();
            }
        }
    }

    public Stats GetStats()
    {
        return services.GetStats();
    }

    public GIDownloadQueue GetDownloadQueue()
    {
        return services.GetDownloadQueue();
    }

    public GIServices GetServices()
    {
        return services;
    }

    public Context GetContext() { return  context; }
    public String GetProjectID()
    {
        return  projectId;
    }

    public List<Integration> GetIntegrations()
    {
        return integrations;
    }

    /**
     * Converts the pixel height to density-independent pixels. For example, 1920 pixels at density
     * 3.0 gives 640 dp, which is then compared against BIG_SCREEN_DP. It reads the current height,
     * so the result can change with rotation.
     */
    public boolean IsBigScreen()
    {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float dpHeight = metrics.heightPixels / metrics.density;
        return dpHeight >= AdsSettings.BIG_SCREEN_DP;
    }

    /** The banner size setting for the screen's orientation and size. */
    public String GetBannerSize()
    {
        // Orientation is checked first and screen size second. For example, a landscape activity
        // on a small screen gets BANNER_SIZE_LANDSCAPE_SMALL.
        if(IsLandscape())
            return IsBigScreen() ? AdsSettings.BANNER_SIZE_LANDSCAPE_BIG : AdsSettings.BANNER_SIZE_LANDSCAPE_SMALL;
        return IsBigScreen() ? AdsSettings.BANNER_SIZE_PORTRAIT_BIG : AdsSettings.BANNER_SIZE_PORTRAIT_SMALL;
    }

    /**
     * Uses the default display size. Width must be strictly greater than height, so a square
     * display counts as portrait.
     */
    public boolean IsLandscape()
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.x > size.y;
    }

    /**
     * Calling this again replaces every list, dropping integrations, slots, queued requests and
     * lifecycle listeners, and also resets the success streak and impression id. slotPools and
     * winnerForTest survive.
     */
    public void Init(Activity activity, String projectID)
    {
        GILogger.d("Initializing GIAds");
        activeGameSlot = "";
        this.activity = activity;
        context = activity;
        slots = new LinkedList<AdsSlot>();
        integrations = new LinkedList<Integration>();
        failedIntegrations = new LinkedList<Integration>();
        pendingRequests = new LinkedList<PendingRequest>();
        projectId = projectID;
        adsCache = new AdsCache(this);
        successfulRequests = 0;
        impressionId = "";
        preroll = new PrerollManager(this, activity);
        insentive = new InsentiveDispatcher(this);
        timers = new AdsTimer(this);
        serverCallback = new ServerCallbackManager(this);
        bannerManager = new BannerManager(this);
        loadingEnabled = true;
        lastNetwork = "";
        lifecycleListeners = new LinkedList<ActivityLifecycleListener>();
        // Both personalized-ad consents start false on each Init, which also turns off
        // advertiser-ID collection in the Facebook SDK through the "PERSONALIZED_ADS_META" branch.
        OnConsentPersonalizedAdsChangedVendor("PERSONALIZED_ADS_META", false);
        OnConsentPersonalizedAdsChangedVendor("PERSONALIZED_ADS_ADMOB", false);
    }

    /**
     * Appends to slots and returns this, so calls can be chained. It needs Init to have created
     * the list.
     */
    public GIAds WithSlot(AdsSlot slot)
    {
        GILogger.d("With slot: " + slot);
        slots.add(slot);
        return this;
    }

    /**
     * Locks the integrations list so that adding cannot overlap the locked iteration in
     * OnInternetAvailable. It returns this for chaining.
     */
    public GIAds WithIntegration(Integration integration)
    {
        synchronized (integrations)
        {
            integrations.add(integration);
            return this;
        }
    }

    /**
     * SetDaysSinceInstall and the setters below each pass their value to every registered
     * integration in insertion order, and keep no copy here.
     */
    @Override
    public void SetDaysSinceInstall(int daysSinceInstall)
    {
        for (Integration integration : integrations)
        {
            integration.SetDaysSinceInstall(daysSinceInstall);
        }
    }

    @Override
    public void SetUserIap(boolean userIap)
    {
        for (Integration integration : integrations)
        {
            integration.SetUserIap(userIap);
        }
    }


    @Override
    public void SetUserCountry(String country)
    {
        for (Integration integration : integrations)
        {
            integration.SetUserCountry(country);
        }
    }

    @Override
    public void SetUserID(String userID)
    {
        for (Integration integration : integrations)
        {
            integration.SetUserID(userID);
        }
    }

    @Override
    public void SetUserOrganic(boolean userOrganic)
    {
        for (Integration integration : integrations)
        {
            integration.SetUserOrganic(userOrganic);
        }
    }

    /**
     * Maps a network code to the mediator class used by GetWinnerForTest. The codes "ADC",
     * "DRARATIX", "MOPUB" and "MOPUB-N" raise a services alert instead and leave the winner
     * unchanged, and unknown codes do nothing. The codes are distinct, so at most one branch
     * matches. A null name throws NullPointerException.
     */
    public void SetWinner(String networkName)
    {
        if(networkName.equals("FB"))
            SetWinnerForTest(FacebookMediator.class);
        if(networkName.equals("ADC"))
            services.AlertError("GIAds: SetWinner: attempt to use deprecated Adcolony integration, please switch off in settings","ads_check_integration_adcolony");
        if(networkName.equals("GI"))
            SetWinnerForTest(GiMediator.class);
        if(networkName.equals("UNITY"))
            SetWinnerForTest(UnityMediator.class);
        if(networkName.equals("VUNGLE"))
            SetWinnerForTest(VungleMediator.class);
        if(networkName.equals("ADMOB"))
            SetWinnerForTest(AdmobMediator.class);
        if(networkName.equals("DRARATIX"))
            services.AlertError("GIAds: SetWinner: attempt to use deprecated Draratix integration, please switch off in settings","ads_check_integration_draratix");
        if(networkName.equals("MOPUB"))
            services.AlertError("GIAds: SetWinner: attempt to use deprecated Mopub integration, please switch off in settings","ads_check_integration_mopub");
        if(networkName.equals("FB-N"))
            SetWinnerForTest(FacebookNativeMediator.class);
        if(networkName.equals("ADMOB-N"))
            SetWinnerForTest(AdmobNativeMediator.class);
        if(networkName.equals("MOPUB-N"))
            services.AlertError("GIAds: SetWinner: attempt to use deprecated Mopub-n integration, please switch off in settings","ads_check_integration_mopub_n");
    }


    /**
     * A null pool key can never match a key loaded from JSON settings, so this overload always
     * uses the default pool.
     */
    public void PrepareVideo(AdsRequestListener listener)
    {
        PrepareVideo(listener, null);
    }
    /**
     * Looks up the pool for the key and, for the default pool only, answers from the cache.
     * Otherwise it builds a fresh slot from the bidders of eligible integrations and runs a
     * rewarded auction. The winner's displayer is loaded, and only a successful load reaches
     * listener.OnRequestCompleted. The listener is always called later rather than returned to, so
     * callers must not expect a result synchronously.
     */
    public void PrepareVideo(final AdsRequestListener listener, String gameSlotPool)
    {
        // The request is queued and initialisation is attempted. The listener is then answered by
        // a later replay, or failed by OnSettingsFailed.
        if(!services.IsInited() || !loadingEnabled)
        {
            synchronized (pendingRequests)
            {
                final PendingRequest request = new PendingRequest();
                request.projectId = projectId;
                request.videoPoolKey = gameSlotPool;
                request.videoListener = listener;
                pendingRequests.add(request);
            }
            services.TryToInit();
            return;
        }
        // An unknown key and a null key both leave the pool empty, which selects the default pool.
        String pool = "";
        if(slotPools.containsKey(gameSlotPool))
        {
            pool = slotPools.get(gameSlotPool);
        }
        // The cache is consulted only for the default pool, either because no pool key was given
        // or because the key maps to an empty pool. A pool-specific request always runs a fresh
        // auction and never returns or caches a displayer for another pool.
        final boolean defaultPool = pool.isEmpty();
        if(defaultPool)
        {
            // A cached failure makes the request fail at once without an auction, until
            // OnInternetAvailable clears the cache.
            if(adsCache.IsVideoFailed())
            {
                listener.OnRequestFailed("Previous result failed, still cached");
                return;
            }
            AdsDisplayer cachedDisplayer = adsCache.GetCachedVideo();
            if(cachedDisplayer != null)
            {
                GILogger.d("Previous displayer was not shown and is still cached");
                listener.OnRequestCompleted(cachedDisplayer);
                return;
            }
        }
        // Each call gets a new slot, so bidders from earlier requests are never reused.
        final AdsSlot slot = new AdsSlot(this, projectId);
        GILogger.d("Preparing video for " + slot);
        for (Integration integration : integrations)
        {
            // Integrations recorded by Failed are left out until ClearFailList runs on the next
            // session.
            if(IsInFailList(integration))
                continue;
            // An integration that does not serve this pool adds no bidder. With the default pool
            // this is called with an empty string.
            if(!integration.SupportsPool(pool))
            {
                continue;
            }
            // An integration may decline by returning null. OnBidderAdded is called only when a
            // bidder is actually added.
            RewardedBidder bidder = integration.CreateBidder(slot, pool);
            if(bidder != null)
            {
                slot.AddBidder(bidder);
                integration.OnBidderAdded();
            }
        }
        // An empty slot only raises an alert. The auction below is still created and started.
        if(slot.GetBidders().isEmpty())
        {
            services.AlertError("GIAds: PrepareVideo tries to start auction without bidders for slotID: " + slot.GetID(),"ads_check_video_auction_bidders");
        }
        // The current success streak is read when the auction is created, so a streak change from
        // another request finishing later does not reach this auction.
        RewardedAuction auction = new RewardedAuction(this, GetStats(), services.GetUser(), slot, new RewardedAuctionListener()
        {
            @Override
            public void OnAuctionFinished(RewardedAuction auction, RewardedAuctionResult result)
            {
                // No winner resets the success streak to zero before returning.
                if(result == null)
                {
                    GILogger.w("Auction failed with no winner");
                    listener.OnRequestFailed("There's no winner in auction");
                    successfulRequests = 0;
                    return;
                }
                final AdsDisplayer displayer = result.bidder.CreateDisplayer(result);

                // A winner that provides no displayer fails the request, but this path leaves the
                // success streak unchanged.
                if(displayer == null)
                {
                    GILogger.w("Auction failed with no displayer");
                    listener.OnRequestFailed("Bidder didn't provide displayer");
                    return;
                }
                // The request stat is recorded only after a displayer exists, so the two earlier
                // failure paths log no request.
                GetStats().OnRequestVideo(slot.GetID(), result.bidder.GetNetwork(), AdsRequestPersonalizedEnum.UNKNOWN);
                final RewardedBidder bidder =result.bidder;
                final String bidImpressionId = auction.GetImpressionID();
                // With server callbacks enabled, a missing or empty impression id fails the
                // request before the video is loaded, because the callback sent on finish would
                // have no id.
                if(AdsSettings.USE_SERVER_CALLBACK && (bidImpressionId == null || bidImpressionId.equals("")))
                {
                    GILogger.w("Auction failed with no impression id");
                    listener.OnRequestFailed("Bidder didn't provide displayer");
                    return;
                }
                // The displayer loads with the stored context. Its callback reports the outcome to
                // the listener, to the stats and, for the default pool, to the cache.
                displayer.RequestVideo(context, new RequestCallback()
                {
                    @Override
                    public void OnRequestCompleted()
                    {
                        GILogger.d("Request completed");
                        // The impression id is taken over only on success, so DisplayerFinished
                        // later sends the id of the most recently completed request.
                        impressionId = bidImpressionId;
                        listener.OnRequestCompleted(displayer);
                        GetStats().OnRequestVideoCompleted(slot.GetID(),bidder.GetNetwork(), displayer.GetAdID(), displayer.GetFID(), AdsRequestPersonalizedEnum.UNKNOWN);
                        // Only default-pool results are cached, so a pool-specific displayer is
                        // never handed to a later default request.
                        if(defaultPool)
                            adsCache.CacheVideo(false, displayer);
                        // Each successful load adds one to the streak. For example, three loads in
                        // a row give 3, which the next auction receives.
                        successfulRequests++;
                    }

                    @Override
                    public void OnRequestFailed(String reason)
                    {
                        GILogger.w("Request failed " + reason);
                        listener.OnRequestFailed("Displayer failed to prepare video");
                        GetStats().OnRequestVideoFailed(slot.GetID(),bidder.GetNetwork(),reason, displayer.GetAdID(), displayer.GetFID(), AdsRequestPersonalizedEnum.UNKNOWN);
                        // A default-pool failure is cached so that later default-pool requests fail
                        // fast, as checked at the top of this method.
                        if(defaultPool)
                            adsCache.CacheVideo(true, (AdsDisplayer)null);
                        // Any load failure resets the streak, whatever the pool.
                        successfulRequests=0;
                    }
                });
            }
        }, successfulRequests);

        // The auction's result arrives through the listener above.
        auction.Start();
    }


    /**
     * Follows the same queue, cache, auction and load steps as PrepareVideo. Here, though, each
     * integration adds its own bidders for the slot and type, the fail list is not consulted, and
     * no success streak is kept. The cache is read only when gameSlot equals
     * ADS_DEFAULT_INTERSTITIAL.
     */
    public void PrepareInterstitial(final String gameSlot, final AdsRequestInterstitialListener listener, final  AdsInterstitialType type)
    {
        // As for video, a queued request keeps its slot, listener and type, so the replay can
        // rebuild the same call.
        if(!services.IsInited() || !loadingEnabled)
        {
            synchronized (pendingRequests)
            {
                final PendingRequest request = new PendingRequest();
                request.projectId = projectId;
                request.interstitialListener = listener;
                request.interstitialType = type;
                request.interstitialSlot = gameSlot;
                pendingRequests.add(request);
            }
            services.TryToInit();
            return;
        }
        if(gameSlot.equals(AdsSettings.ADS_DEFAULT_INTERSTITIAL))
        {
            if(adsCache.IsInterstitialFailed())
            {
                listener.OnRequestFailed("Previous result failed, still cached");
                return;
            }
            AdsDisplayerInterstitial cachedDisplayer = adsCache.GetCachedInterstitial();
            if(cachedDisplayer != null)
            {
                GILogger.d("Previous diplayer was not shown and is still cached");
                listener.OnRequestCompleted(cachedDisplayer);
                return;
            }
        }
        final AdsSlotInterstitial slot = new AdsSlotInterstitial(this, projectId);
        GILogger.d("Preparing interstitial for " + slot + " type " + type);
        for (Integration integration : integrations)
        {
            // Each integration decides which bidders, if any, to add for this game slot and
            // interstitial type.
            integration.AddInterstitialBidders(gameSlot, slot, type);
        }
        if(slot.GetBidders().isEmpty())
        {
            services.AlertError("GIAds: PrepareInterstitial tries to start auction without bidders for slotID: " + slot.GetID() + ", and type: " + type,"ads_check_interstitial_auction_bidders");
        }
        InterstitialAuction auction = new InterstitialAuction(this, GetStats(), services.GetUser(), slot, new InterstitialAuctionListener()
        {
            @Override
            public void OnAuctionFinished(InterstitialAuction auction, InterstitialAuctionResult result)
            {
                if(result == null)
                {
                    GILogger.w("Auction failed with no winner");
                    listener.OnRequestFailed("There's no winner in auction");
                    return;
                }

                final AdsDisplayerInterstitial displayer = result.bidder.CreateDisplayer(result);

                if(displayer == null)
                {
                    GILogger.w("Auction failed with no displayer");
                    listener.OnRequestFailed("Bidder didn't provide displayer");
                    return;
                }
                // Interstitial requests are recorded through the video request stats methods, with
                // an empty string where a video passes its FID.
                GetStats().OnRequestVideo(slot.GetID(), result.bidder.GetNetwork(), AdsRequestPersonalizedEnum.UNKNOWN);
                final InterstitialBidder bidder =result.bidder;

                displayer.RequestInterstitial(context, new RequestCallback()
                {
                    @Override
                    public void OnRequestCompleted()
                    {
                        GILogger.d("Request completed");
                        listener.OnRequestCompleted(displayer);
                        GetStats().OnRequestVideoCompleted(slot.GetID(), bidder.GetNetwork(), displayer.GetAdID(), "", AdsRequestPersonalizedEnum.UNKNOWN);
                        adsCache.CacheInterstitial(false, displayer);
                    }

                    @Override
                    public void OnRequestFailed(String reason)
                    {
                        GILogger.w("Request failed " + reason);
                        listener.OnRequestFailed("Displayer failed to prepare video");
                        GetStats().OnRequestVideoFailed(slot.GetID(), bidder.GetNetwork(), reason, displayer.GetAdID(), "", AdsRequestPersonalizedEnum.UNKNOWN);
                        adsCache.CacheInterstitial(true, (AdsDisplayerInterstitial)null);
                    }
                });
            }
        });

        auction.Start();
    }

    /**
     * Acts only when the given displayer is the same instance as activeDisplayer. It records the
     * finish stat, sends the server callback when enabled, and then clears the active displayer. A
     * different instance is only logged.
     */
    public void DisplayerFinished(AdsDisplayer displayer, boolean finished, boolean skipped)
    {
        if(activeDisplayer == displayer)
        {
            // Guards the stats call against a null displayer or a displayer without a slot, which
            // would otherwise throw while the id is read.
            if(displayer != null && displayer.GetSlot() != null)
            {
                GetStats().OnVideoFinished(activeGameSlot, displayer.GetSlot().GetID(),displayer.GetBidder().GetNetwork(), finished, skipped, displayer.GetAdID(), displayer.GetFID(), displayer.GetBidder().GetNetworkKey(), services.GetLastNetwork());
            }
            // Sends the impression id of the last completed video request together with the
            // network list stored by ShowVideo.
            if(AdsSettings.USE_SERVER_CALLBACK)
            {
                serverCallback.SendCallback(impressionId, networkList);
            }
            activeDisplayer = null;
        }
        else
        {
            GILogger.w("Finished non-active displayer: " + activeDisplayer);
        }
    }

    public void DisplayerInterstitialFinished(AdsDisplayerInterstitial displayer, boolean finished, boolean skipped)
    {
        // A null displayer, as when no interstitial is active, falls into the else branch.
        if(displayer != null && activeInterstitial == displayer)
        {
            // Interstitial finishes are recorded through the video finish stat, with empty strings
            // for FID and network key.
            GetStats().OnVideoFinished(activeGameSlot,displayer.GetSlot().GetID(),displayer.GetBidder().GetNetwork(), finished, skipped, displayer.GetAdID(), "", "", services.GetLastNetwork());
            activeInterstitial = null;
        }
        else
        {
            GILogger.w("Finished non-active displayer: " + activeInterstitial);
        }
    }

    /**
     * Every integration is notified while the list's lock is held, and the cache is then cleared.
     * This drops both cached failures and cached displayers, so the next Prepare calls run fresh
     * auctions.
     */
    @Override
    public void OnInternetAvailable()
    {
        synchronized (integrations)
        {
            for (Integration integration : integrations)
            {
                integration.OnInternetAvailable();
            }
        }

        GILogger.d("Clearing ads cache");
        adsCache.ClearResults();
        adsCache.ClearDisplayers();
    }


    @Override
    public void OnIntegrationActive(String networkName, JSONObject data)
    {
        // The larger of the two settings decides, with 0 as the default. For example,
        // "admob_only"=0 and "admob_only2"=1 give 1, which allows only "ADMOB". A value of 0 skips
        // "ADMOB", and any other value such as 2 allows every network.
        int skipSetting = Math.max(services.GetSettings().GetSettingInt("admob_only",0), services.GetSettings().GetSettingInt("admob_only2",0));
        if(skipSetting == 0 && networkName.equals("ADMOB"))
        {
            GILogger.d("Skipping ADMOB integration");
            return;
        }
        if(skipSetting == 1 && !networkName.equals("ADMOB"))
        {
            GILogger.d("Skipping " + networkName + " integration");
            return;
        }
        // A missing required JSON field, or any other exception while creating the integration, is
        // logged and only that network is skipped.
        try
        {
            Integration integration = CreateIntegration(networkName, data);
            if (integration == null)
            {
                GILogger.d("Can't activate integration: " + networkName);
                return;
            }
            GILogger.d("Activating integration: " + networkName);
            WithIntegration(integration);
        }
        catch (Exception ex)
        {
            GILogger.d("Failed to activate: " + networkName + " as " + ex.getMessage());
        }
    }

    @Override
    public void OnSettingsUpdated()
    {
        try
        {
            // Each key and pool pair is copied into slotPools. An exception stops at that key, but
            // the pairs already copied stay in place.
            JSONObject pools = services.GetSettings().GetSettingJSON("rewarded_gameslot_pools");
            if(pools != null)
            {
                Iterator<String> keysIter = pools.keys();
                while(keysIter.hasNext())
                {
                    // next() is safe here because hasNext() has just returned true.
                    String key = keysIter.next(); // this HAS TO exist after previous hasNext
                    String pool = pools.getString(key);
                    slotPools.put(key, pool);
                    GILogger.d("GIAds: OnSettingsUpdated: loaded one more slot-pool pair: " + key + " = " + pool);
                }
            }
        }
        catch (Exception ex)
        {
            GILogger.w("GIAds: OnSettingsUpdated: failed to load gameslot pools: " + ex.getMessage());
        }

        // Integration keys are joined with a trailing comma before hashing. For example, keys "a"
        // and "b" give "a,b,", whose MD5 hash is reported to stats.
        String keys = "";
        for (Integration integration : integrations)
        {
            keys += integration.GetKey() + ",";
        }
        GILogger.d("All keys pre-hash: " + keys);
        GetStats().OnInitAds(GIUtils.GetMD5Hash(keys));
        // This is the same replay as in LoadingEnabled. Settings arriving after initialisation
        // release requests that were queued while waiting.
        if(loadingEnabled && services.IsInited())
        {
            synchronized (pendingRequests)
            {
                for (PendingRequest item : pendingRequests)
                {
                    if(item.videoListener != null)
                    {
                        PrepareVideo(item.videoListener, item.videoPoolKey);
                    }
                    if(item.interstitialListener != null)
                    {
                        PrepareInterstitial(item.interstitialSlot, item.interstitialListener, item.interstitialType);
                    }
                    if(item.bannerListener != null)
                    {
                        PrepareBanner(item.bannerSlot, item.bannerListener);
                    }
                }
                pendingRequests.clear();
            }
        }

        // The whole settings object is handed to the insentive dispatcher, followed by a timers
        // refresh.
        OnInsentive(services.GetSettings().GetSettingJSON());
        timers.OnSettingsUpdated();
    }


    /**
     * Every queued request is failed with "Failed to load settings: " plus the reason, so no
     * listener is left waiting.
     */
    @Override
    public void OnSettingsFailed(String reason)
    {
        synchronized (pendingRequests)
        {
            // The queue is copied and cleared before any listener is called, and all of this
            // happens inside the lock.
            List<PendingRequest> tmpList = new LinkedList<PendingRequest>();
            try
            {
                for (PendingRequest item : pendingRequests)
                {
                    tmpList.add(item);
                }
            }
            catch (Exception ex)
            {
            }
            pendingRequests.clear();
            for (PendingRequest item : tmpList)
            {
                if(item.videoListener != null)
                {
                    item.videoListener.OnRequestFailed("Failed to load settings: " + reason);
                }
                if(item.interstitialListener != null)
                {
                    item.interstitialListener.OnRequestFailed("Failed to load settings: " + reason);
                }
                if(item.bannerListener != null)
                {
                    item.bannerListener.OnRequestFailed("Failed to load settings: " + reason);
                }
            }
        }
    }


    /**
     * A new session resets the success streak, notifies every integration, and makes previously
     * failed integrations eligible again.
     */
    @Override
    public void OnNewSession()
    {
        successfulRequests = 0;
        for (Integration integration : integrations)
        {
            integration.OnNewSession();
        }

        ClearFailList();
    }
    
    /**
     * Only networks named in DISABLE_FAILED_INTEGRATION are recorded. A second failure of the same
     * instance is not added twice.
     */
    public void Failed(Integration integration, String networkName)
    {
        if(!AdsSettings.DISABLE_FAILED_INTEGRATION.contains(networkName))
        {
            return;
        }
        if(!IsInFailList(integration))
        {
            failedIntegrations.add(integration);
        }
    }
    
    /**
     * A new list replaces the old one instead of clearing it in place.
     */
    public void ClearFailList()
    {
        failedIntegrations = new LinkedList<Integration>();
    }
    
    /**
     * Compares by identity, so only the exact integration instance passed to Failed matches.
     */
    public boolean IsInFailList(Integration integration)
    {
        for(Integration failedIntegration : failedIntegrations)
        {
            if(failedIntegration == integration) return true;
        }
        return false;
    }



    /**
     * The server callback manager is resumed first, then each lifecycle listener. The activity
     * parameter shadows the field, so listeners receive the activity passed in.
     */
    @Override
    public void OnResume(Activity activity)
    {
        GILogger.d("GIAds: OnResume");
        serverCallback.OnResume();

        try
        {
            GILogger.d("GIAds: OnResume: loop through " + lifecycleListeners.size() + " lifecycle listeners");
            for (ActivityLifecycleListener listener : lifecycleListeners)
            {
                listener.OnResume(activity);
            }
        }
        catch (Exception ex)
        {
            GILogger.e("GIAds: OnResume: something gone wrong during loop: " + ex.getMessage());
        }
    }

    /**
     * Mirrors OnResume: the server callback manager is paused first, then each listener in order,
     * with any exception logged.
     */
    @Override
    public void OnPause(Activity activity)
    {
        GILogger.d("GIAds: OnPause");
        serverCallback.OnPause();

        try
        {
            GILogger.d("GIAds: OnPause: loop through " + lifecycleListeners.size() + " lifecycle listeners");
            for (ActivityLifecycleListener listener : lifecycleListeners)
            {
                listener.OnPause(activity);
            }
        }
        catch (Exception ex)
        {
            GILogger.e("GIAds: OnPause: something gone wrong during loop: " + ex.getMessage());
        }
    }

    /**
     * An already active displayer only produces a warning, and the new one replaces it. A null
     * displayer fails through the listener if there is one and changes no state. Otherwise the
     * cache is told first, the active state and network are recorded, and then the video is shown
     * and the start stat logged.
     */
    public void ShowVideo(String gameSlot, final Activity activity, final AdsDisplayer displayer, final AdsDisplayListener listener, List<String> networkList)
    {
        if(activeDisplayer != null)
        {
            GILogger.w("ShowVideo: trying to show video while other displayer already active: " + activeDisplayer);
        }
        if(displayer == null)
        {
            GILogger.e("ShowVideo: trying to show video while passed displayer is null");
            if(listener != null)
            {
                listener.OnVideoFailed("Video is not prepared for displayer");
            }
            return;
        }
        adsCache.OnVideoShown(displayer);
        activeDisplayer = displayer;
        activeGameSlot = gameSlot;
        // Kept so DisplayerFinished can send this list with the server callback.
        this.networkList = networkList;
        lastNetwork = displayer.GetBidder().GetNetwork();
        displayer.ShowVideo(this, activity, listener);
        GetStats().OnVideoStarted(gameSlot, displayer.GetSlot().GetID(),displayer.GetBidder().GetNetwork(), displayer.GetAdID(), displayer.GetFID(), displayer.GetPlacement());
    }

    /**
     * Unlike ShowVideo, there is no null check, the cache is not told, and the active game slot
     * and last network are left unchanged. A null displayer throws NullPointerException at
     * ShowVideo.
     */
    public void ShowInsentive(Activity activity, AdsDisplayer displayer, AdsDisplayListener listener)
    {

        if(activeDisplayer != null)
        {
            GILogger.w("Trying to show video while other displayer already active: " + activeDisplayer);
        }
        activeDisplayer = displayer;
        displayer.ShowVideo(this, activity, listener);

        GetStats().OnInsentiveShown(displayer.GetAdID(), displayer.GetFID());
    }


    /**
     * The cache is notified before the checks, so even a rejected call reaches it. The listener is
     * called without a null check. The displayer must report IsNative true, and lastNetwork is not
     * updated.
     */
    public void ShowNative(String gameSlot, final Activity activity, AdsDisplayerInterstitial displayer, AdsDisplayInterstitialListener listener,
                           ViewGroup adContainer, ViewGroup mediaContainer, ViewGroup iconContainer,  List<View> otherButtons)
    {
        adsCache.OnInterstitialShown();
        if(activeInterstitial != null)
        {
            GILogger.w("Trying to show ad while other displayer already active: " + activeInterstitial);
        }
        if(displayer == null)
        {
            GILogger.e("!!!! Trying to show native while passed displayer is null");
            listener.OnInterstitialFailed("Displayer");
            return;
        }

        if(!displayer.IsNative())
        {
            GILogger.e("!!!! Trying to show native even thou it's an interstitial");
            listener.OnInterstitialFailed("Native");
            return;
        }

        activeInterstitial = displayer;
        activeGameSlot = gameSlot;
        displayer.ShowNative(this, activity, listener, adContainer, mediaContainer, iconContainer, otherButtons);
        GetStats().OnVideoStarted(gameSlot, displayer.GetSlot().GetID(),displayer.GetBidder().GetNetwork(), displayer.GetAdID(), "", displayer.GetPlacement());
    }


    /**
     * This is the inverse of ShowNative: a displayer that reports IsNative is rejected with
     * "Native". A successful call also records lastNetwork.
     */
    public void ShowInterstitial(String gameSlot, final Activity activity, AdsDisplayerInterstitial displayer, AdsDisplayInterstitialListener listener)
    {
        adsCache.OnInterstitialShown();
        if(activeInterstitial != null)
        {
            GILogger.w("Trying to show ad while other displayer already active: " + activeInterstitial);
        }
        if(displayer == null)
        {
            GILogger.e("!!!! Trying to show interstitial while passed displayer is null");
            listener.OnInterstitialFailed("Displayer");
            return;
        }

        if(displayer.IsNative())
        {
            GILogger.e("!!!! Trying to show interstitial even thou it's a Native Ad");
            listener.OnInterstitialFailed("Native");
            return;
        }
        activeInterstitial = displayer;
        activeGameSlot = gameSlot;
        lastNetwork = displayer.GetBidder().GetNetwork();
        displayer.ShowInterstitial(this, activity, listener);
        GetStats().OnVideoStarted(gameSlot, displayer.GetSlot().GetID(),displayer.GetBidder().GetNetwork(), displayer.GetAdID(), "",displayer.GetPlacement());
    }

    public AdsTimer GetTimers()
    {
        return timers;
    }



    /**
     * IncomingEvent and OnInsentive are both handled entirely by the insentive dispatcher.
     */
    @Override
    public void IncomingEvent(AdsEvent event)
    {
        insentive.IncomingEvent(event);
    }

    @Override
    public void OnInsentive(JSONObject data)
    {
        insentive.OnInsentive(data);
    }

    public User GetUser()
    {
        return services.GetUser();
    }

    public void SetInsentiveListener(InsentiveListener listener)
    {
        insentive.SetListener(listener);
    }

    /**
     * Takes effect the next time attachBanner asks for a container. A banner that is already
     * attached is not moved.
     */
    public void SetBannerGravityVertical(AdsBannerEnum gravity)
    {
        GILogger.d("GIAds: SetBannerGravityVertical: " + bannerGravityVertical + " -> " + gravity);
        bannerGravityVertical = gravity;
    }

    /**
     * Set by ShowBanner and cleared by HideBanner, both before their UI-thread work runs.
     */
    private AdsBannerDisplayer activeBanner;
    private AdsBannerEnum bannerGravityVertical = AdsBannerEnum.BOTTOM;

    /**
     * Returns 1 only for View.VISIBLE, so INVISIBLE and GONE both give 0, as does a null
     * displayer. A banner that is not active is still answered, with a warning.
     */
    public int GetBannerVisibility(AdsBannerDisplayer displayer)
    {
        if(displayer == null)
        {
            GILogger.e("!!!! Trying to get banner's visibility while passed displayer is null");
            return 0;
        }
        if(displayer != activeBanner)
        {
            GILogger.w("!!!! Trying to get banner's visibility for non active banner");
        }
        return displayer.GetVisibility() == View.VISIBLE? 1: 0;
    }

    /**
     * Any non-zero value means visible. For example, 2 maps to View.VISIBLE and 0 maps to
     * View.GONE. The change is applied on the UI thread.
     */
    public void SetBannerVisibility(AdsBannerDisplayer displayer, int visibility)
    {
        if(displayer == null)
        {
            GILogger.e("!!!! Trying to set banner's visibility while passed displayer is null");
            return;
        }
        if(displayer != activeBanner)
        {
            GILogger.w("!!!! Trying to set banner's visibility for non active banner");
        }
        activity.runOnUiThread(() -> applyBannerVisibility(visibility, displayer));
    }

    private static void applyBannerVisibility(int visibility, AdsBannerDisplayer displayer)
    {
        displayer.SetBannerVisibility(visibility == 0?View.GONE:View.VISIBLE);
    }

    public BannerManager GetBannerManager()
    {
        return bannerManager;
    }

    /**
     * Queues the request like the other Prepare methods. Otherwise the banner is created and
     * loaded on the UI thread, and the listener hears the result from there.
     */
    public void PrepareBanner(String gameSlot, final AdsBannerRequestListener listener)
    {
        if(!services.IsInited() || !loadingEnabled)
        {
            synchronized (pendingRequests)
            {
                final PendingRequest request = new PendingRequest();
                request.projectId = projectId;
                request.bannerListener = listener;
                request.bannerSlot = gameSlot;
                pendingRequests.add(request);
            }
            services.TryToInit();
            return;
        }

        activity.runOnUiThread(() -> loadBanner(gameSlot, listener));
    }

    /**
     * When no displayer can be created, the reason is chosen in order: no providers at all, then
     * no provider chosen, otherwise "Unknown".
     */
    private void loadBanner(String gameSlot, AdsBannerRequestListener listener)
    {
        BannerManager manager = GetBannerManager();
        AdsBannerDisplayer displayer = manager.CreateDisplayer(activity);

        if(displayer != null)
        {
            displayer.LoadBanner(gameSlot, listener);
        }
        else
        {
            String reason = "Unknown";
            if(!manager.HasProviders())
            {
                reason = "No banner provider available (is it configured on server?)";
            }
            else if(!manager.HasChosenProvider())
            {
                reason = "No banner provider was chosen among available (server side configured to use: " + AdsSettings.BANNER_PROVIDER + ")";
            }
            listener.OnRequestFailed(reason);
        }

    }

    /**
     * A null displayer fails through the listener if there is one and leaves activeBanner
     * unchanged. Another active banner only produces a warning.
     */
    public void ShowBanner(AdsBannerDisplayer displayer, AdsBannerDisplayListener listener)
    {
        if(activeBanner != null)
        {
            GILogger.w("ShowBanner: trying to show banner while other displayer already active: " + activeBanner);
        }
        if(displayer == null)
        {
            GILogger.e("ShowBanner: trying to show banner while passed displayer is null");
            if(listener != null)
            {
                listener.OnBannerFailed("Displayer");
            }
            return;
        }
        // activeBanner is set right away, but the view is attached later on the UI thread, to the
        // displayer passed in here.
        activeBanner = displayer;
        activity.runOnUiThread(() -> attachBanner(displayer, listener));
    }

    /**
     * The container is looked up at the moment this runs, so it uses whatever vertical gravity is
     * current then.
     */
    private void attachBanner(AdsBannerDisplayer displayer, AdsBannerDisplayListener listener)
    {
        ViewGroup rawContainer = GetBannerManager().GetContainer(activity, bannerGravityVertical);

        displayer.ShowBanner(rawContainer, listener);
    }

    /**
     * Only the active banner can be hidden. A mismatch is logged as an error and nothing changes.
     */
    public void HideBanner(AdsBannerDisplayer displayer)
    {
        if(displayer == null)
        {
            GILogger.e("!!!! Trying to hide banner while passed displayer is null");
            return;
        }
        if(displayer != activeBanner)
        {
            GILogger.e("!!!! Trying to hide non active banner");
            return;
        }
        // activeBanner is cleared right away; removeBanner hides the displayer passed in here later
        // on the UI thread.
        activeBanner = null;
        activity.runOnUiThread(() -> removeBanner(displayer));
    }

    private void removeBanner(AdsBannerDisplayer displayer)
    {
        displayer.HideBanner();
    }

    public AdsBannerEnum GetBannerGravityVertical()
    {
        return  bannerGravityVertical;
    }

    /**
     * IsPrerollAvailable, GetPrerollPath and ShowPreroll all delegate to the preroll manager
     * created in Init.
     */
    public boolean IsPrerollAvailable()
    {
        return preroll.IsPrerollAvailable();
    }

    public String GetPrerollPath()
    {
        return preroll.GetPrerollPath();
    }

    public void ShowPreroll(Activity activity, PrerollListener listener)
    {
        preroll.ShowPreroll(activity, listener);
    }

    /** Return currently active gameslot */
    public String GetActiveGameSlot()
    {
        return activeGameSlot;
    }

    /**
     * OnLogGIResult, OnItemUsed and OnImpressionConfirm pass their arguments to the stats object
     * unchanged.
     */
    public void OnLogGIResult(int errorCode, int statID, int state, int multiplier, int value, int timeSpent)
    {
        GetStats().OnLogGIResult(errorCode, statID, state, multiplier, value, timeSpent);
    }

    public void OnItemUsed(String result)
    {
        GetStats().OnItemUsed(result);
    }


    public void OnImpressionConfirm(String gameSlot, String adNetworkKey, String adNetwork, String impressionId, int revenue)
    {
        GetStats().OnImpressionConfirm(gameSlot, adNetworkKey, adNetwork, impressionId, revenue);
    }

    /**
     * Hands the video location reported by the services object to the preroll manager.
     */
    @Override
    public void OnPrerollEnabled(String videoLocalHost)
    {
        GILogger.d("Got video to preroll: " + videoLocalHost);
        preroll.SetPrerollVideo(videoLocalHost);
    }

    /**
     * The stat receives the name the preroll manager derives from the file path, not the path
     * itself.
     */
    public void ShownPreroll(String filepath)
    {
        GetStats().OnPrerollPlayed(preroll.GetPrerollName(filepath));
    }

    public void PrerollEnded()
    {
        preroll.OnPrerollEnded();
    }

    /**
     * Does nothing unless SHOW_DEBUG_POPUP is set. The dialog is built on the UI thread, is
     * cancelable, and always has the title "Auction finished".
     */
    public void ShowDebugPopup(String text)
    {
        if(AdsSettings.SHOW_DEBUG_POPUP)
        {
            ((Activity) context).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    new AlertDialog.Builder((Activity)context)
                        .setTitle("Auction finished")
                        .setMessage(text)
                        .setCancelable(true)
                        .show();
                }
            });
        }
    }

    /**
     * Raises a services alert on every call and returns null, so callers must handle a null
     * manager.
     */
    public ConsentManager GetConsentManager()
    {
        services.AlertError("GIAds: GetConsentManager when it's not available yet", "ads_get_consent_manager");
        return null;
    }

    /**
     * Both timer checks run before the null test, so they are evaluated for every call. A null
     * displayer is recorded with empty slot id and network.
     */
    public void ShownSlot(String gameSlot, AdsDisplayer displayer, boolean accept)
    {
        boolean cantShow = timers.CanShow(gameSlot);
        boolean qualify = timers.Qualify(gameSlot);
        if(displayer == null)
        {
            GetStats().OnSlotOnScreen(gameSlot, "", "", cantShow, qualify, accept);
        }
        else
        {
            GetStats().OnSlotOnScreen(gameSlot, displayer.GetSlot().GetID(),displayer.GetBidder().GetNetwork(), cantShow, qualify, accept);
        }
    }

    /**
     * Forwards the result in a fixed order: the active video displayer if there is one, then the
     * preroll manager, then every integration.
     */
    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(activeDisplayer != null)
        {
            activeDisplayer.OnActivityResult(requestCode, resultCode, data);
        }

        preroll.OnActivityResult(requestCode, resultCode, data);

        for (Integration integration : integrations)
        {
            integration.OnActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * A null listener throws from toString, which is caught and logged, so nothing is added.
     */
    public void AddActivityLifecycleListener(ActivityLifecycleListener listener)
    {
        try
        {
            GILogger.d("GIAds: AddActivityLifecycleListener: adding new listener: " + listener.toString());
            lifecycleListeners.add(listener);
            GILogger.d("GIAds: AddActivityLifecycleListener: now amount is: " + lifecycleListeners.size());
        }
        catch (Exception ex)
        {
            GILogger.e("GIAds: AddActivityLifecycleListener: something gone wrong during adding: " + ex.getMessage());
        }
    }

    /**
     * push inserts at the head, so the list ends up as [services.GetLastNetwork(), lastNetwork].
     * For example, "X" stored here and "Y" from the services object give ["Y", "X"].
     */
    public List<String> GetLastNetwork()
    {
        LinkedList<String> result = new LinkedList<String>();
        result.push(lastNetwork);
        result.push(services.GetLastNetwork());
        return result;
    }

    /**
     * Builds the integration for a network code from its settings JSON. A missing "app", "key" or
     * "apikey" throws JSONException, which OnIntegrationActive catches. Codes that only raise an
     * alert, and unknown codes, return null.
     */
    private Integration CreateIntegration(String networkName, JSONObject data) throws JSONException
    {
        if(networkName.equals("FB"))
        {
            // The optional placement fields become null when they are absent from the JSON.
            String interstitial = data.has("interstitial")?data.getString("interstitial"):null;
            String nativeAd = data.has("native")?data.getString("native"):null;
            String banner = data.has("banner")?data.getString("banner"):null;
            return new FacebookIntegration(this, activity, data.getString("app"), data.getString("key"), interstitial, nativeAd, banner);
        }
        if(networkName.equals("ADC"))
        {
            services.AlertError("GIAds: CreateIntegration: attempt to use deprecated Adcolony integration, please switch off in settings","ads_check_integration_adcolony");
        }
        if(networkName.equals("GI"))
        {
            // The "GI" integration is also registered with the insentive dispatcher before it is
            // returned.
            InhouseMediator result = new InhouseMediator(activity, data.getString("app"), this);
            insentive.SetInhouseMediator(result);
            return result;
        }
        if(networkName.equals("UNITY"))
        {
            return new UnityIntegration(this, activity, data.getString("app"), data.getString("key"));
        }
        if(networkName.equals("VUNGLE"))
        {
            return new VungleIntegration(this, activity,  data.getString("app"), data.getString("key"));
        }
        if(networkName.equals("ADMOB"))
        {
            String nativeAd = data.has("native")?data.getString("native"):null;
            String interstitial = data.has("interstitial")?data.getString("interstitial"):null;
            String banner = data.has("banner")?data.getString("banner"):null;
            return new AdmobIntegration(this, activity, data.getString("app"), data.getString("key"), nativeAd, interstitial, banner);
        }
        if(networkName.equals("DRARATIX"))
        {
            services.AlertError("GIAds: CreateIntegration: attempt to use deprecated Draratix integration, please switch off in settings","ads_check_integration_draratix");
        }
        if(networkName.equals("MOPUB"))
        {
            services.AlertError("GIAds: CreateIntegration: attempt to use deprecated Mopub integration, please switch off in settings","ads_check_integration_mopub");
        }
        if(networkName.equals("POLLFISH"))
        {
            // Unlike the other networks, this one reads its single credential from "apikey".
            return new PollfishIntegration(this, activity, data.getString("apikey"));
        }
        return null;
    }
}
