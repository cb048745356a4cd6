/*
 * Acts as the central hub of the SDK: it owns the user, stats, settings, A/B test and connectivity
 * helpers, creates optional feature services and a payment module by reflection from class names,
 * and fans lifecycle, user-data and settings callbacks out to every registered service. The
 * expected order is the constructor with the Application, then Init with an Activity, which
 * publishes the instance returned by GetInstance and starts settings loading; feature services are
 * then added through the Init* methods. A SettingsState field moves from waiting to loading to
 * loaded or failed, and events recorded before settings arrive are queued and flushed when they
 * do. Settings-driven callbacks (integrations, prerolls, incentives) are logged so services added
 * later can be brought to the same state. Small values persist in SharedPreferences, and hashes of
 * what the server already accepted stop conversion data and the advertising ID from being sent
 * twice.
 */
package com.jalnolix.gsservices;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.jalnolix.gsservices.abtest.GSABTestManager;
import com.jalnolix.gsservices.billing.GSPay;
import com.jalnolix.gsservices.billing.GSPurchaseValidator;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.AdsSettingsLoader;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.settings.GSSettingsListener;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.Stats;
import com.jalnolix.gsservices.stats.StatsSender;
import com.jalnolix.gsservices.utils.GSAdvertisingIDProvider;
import com.jalnolix.gsservices.utils.GSAdvertisingIDProviderListener;
import com.jalnolix.gsservices.utils.GSConnectivity;
import com.jalnolix.gsservices.utils.GSDownloadQueue;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSInternetReceiver;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gsservices.utils.GSUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the advertising-ID listener so that OnInfoReceived gets the ID from the provider
 * built in the constructor. One live instance is tracked in the static mInstance.
 */
public class GSServices implements GSAdvertisingIDProviderListener {
    /**
     * Preference keys in the common TRAF_FILENAME store. The two hash keys hold the
     * String.hashCode of the last encoded conversion and advertising ID that the server accepted.
     * The install key holds epoch seconds.
     */
    private static final String KEY_CONVERSION = "conversion_hash";
    private static final String KEY_ADVID = "advid_hash";
    private static final String KEY_INSTALL_TIMESTAMP = "install_timestamp";

    /**
     * Settings lifecycle: WAITING from construction until Init, LOADING while the loader runs,
     * then LOADED or FAILED from OnSettingsUpdated or OnSettingsFailed. TryToInit and routeEvent
     * move FAILED back to LOADING and reload.
     */
    enum SettingsState {
        SS_WAITING,
        SS_LOADED,
        SS_FAILED,
        SS_LOADING
    };

    private String mProjectID;

    /**
     * Events recorded while settings are not LOADED. Access is synchronized on the list itself,
     * and OnSettingsUpdated drains it.
     */
    private List<AdsEvent> mDelayedEvents;

    private Application mApplication;
    /**
     * The preference and file helpers all go through mContext. After OnDestroy nulls it, they drop
     * into their catch blocks and return defaults or only log.
     */
    private Context mContext; // setup after app create
    private Activity mActivity; // setup during init
    private Stats mStats;
    private User mUser;
    private GSConnectivity mConnectivity;
    private GSDownloadQueue mDownloadQueue;

    private GSInternetReceiver mInternetReceiver;

    private GSSettings mSettings;
    private String mSDKVersion;
    private AdsSettingsLoader mSettingsLoader;
    /**
     * Mirrors the loader's enable switch. Init takes it from the A/B test manager, and after that
     * only SetLoadingEnabled changes it.
     */
    private boolean mLoadingEnabled;
    private GSSettingsListener mSettingsListener;
    /**
     * Empty until SetLastNetwork, which stores the value as given, so it can become null.
     */
    private String mLastNetwork = "";
    /**
     * Epoch seconds of the last OnPause. Init sets it to 0, and OnResume compares against it.
     */
    private long mLastPauseTime;
    private SettingsState mState;
    private GSPurchaseValidator mPurchaseValidator;
    private String mAppVersionName;
    private long mAppVersionCode;
    private GSAdvertisingIDProvider mAdvertisingIDProvider;
    private GSABTestManager mABTestManager;

    /**
     * Only Init sets this and OnDestroy clears it. The constructor and Init guards therefore
     * reject a second setup only while an initialized instance is alive.
     */
    private static GSServices mInstance = null;
    private GSPay mPay;

    /**
     * Server clock minus device clock, in seconds. SetServerTime writes it and GetServerTime adds
     * it.
     */
    protected long mServerTimeDiff;

    private GSServicesListener mListener = null;

    /**
     * Prefixes that the Record*Event methods stamp on events to mark them as custom, game or
     * inner.
     */
    public final String mEventPrefixCustom = "c";
    public final String mEventPrefixGame = "g";
    public final String mEventPrefixInner = "a";

    private String mCampaign = null;
    /**
     * Guards mConversionData, which WithConversion and WithConversionFailed write and
     * GetConversionData and SetListener read.
     */
    private final Object mConversionLock = new Object();
    /**
     * This and mAppOpenAttribution stay null until data arrives. Once set they are never null
     * again, because null input is replaced by an empty map. SetListener relies on this to decide
     * what to replay.
     */
    private Map<String, String> mConversionData = null;
    private Map<String, String> mAppOpenAttribution = null;

    /**
     * Registered services, at most one per concrete class. Broadcasts iterate a snapshot from
     * GetServices, so the lock is not held while services run their callbacks.
     */
    private List<GSService> mServices = new LinkedList<>();

    /**
     * Replay logs of settings-driven callbacks, appended by OnIntegrationActive, OnPrerollEnabled
     * and OnInsentive and cleared by OnReconfigured. configurePostService feeds them to services
     * added after settings loaded.
     */
    private List<Pair<String, JSONObject>> mIntegrationActive = new LinkedList<>();
    private List<String> mPrerollEnabled = new LinkedList<>();
    private List<JSONObject> mInsentives = new LinkedList<>();

    /**
     * Set by InitAds before the service is created and cleared only by OnDestroy. CreatePay reads
     * it for its platform conflict check.
     */
    private boolean mAdsInitialized = false;

    /**
     * First setup step, which needs only the Application. mContext is set before the helpers, the
     * install-timestamp check and the crash check, because all of them read preferences through
     * it. The constructor guard does not set mInstance; Init does that.
     */
    public GSServices(@NonNull Application application, @NonNull String projectID) throws Exception {
        if (mInstance != null) {
            GSLogger.d("GSSERVICES already inited");
            throw new Exception("Already inited");
        }
        GSLogger.d("Creating GSSERVICES");
        GSLogger.mServices = this;
        mApplication = application;
        mContext = mApplication.getApplicationContext();
        mUser = new User(this);
        mDelayedEvents = new LinkedList<>();
        mProjectID = projectID;
        mSettingsListener = null;
        mAdvertisingIDProvider = new GSAdvertisingIDProvider(this);
        mAdvertisingIDProvider.ListenerAdd(this);
        mSettings = new GSSettings(this);
        mStats = new Stats(this);
        mPurchaseValidator = null;
        // Reads a bundled asset. LoadFile returns an empty string when the asset is absent.
        mSDKVersion = LoadFile("gsgs/v.json");
        mState = SettingsState.SS_WAITING;
        mABTestManager = new GSABTestManager(this);

        // Saves the first-run time on the very first construction, giving IsFreshInstall its
        // baseline.
        loadOrStoreInstallTimestamp();
        checkCrashOnPreviousLaunch();

        mUser.UpdatePropertiesFromCache();
    }

    /**
     * Returns null until Init succeeds, and again after OnDestroy.
     */
    static public GSServices GetInstance() {
        return mInstance;
    }

    public static boolean GetLogging()
    {
        return GSSettings.mDebugLogging;
    }

    /**
     * Reverses HashMapSerialize: Base64 text back to bytes, then Java object deserialization. The
     * caller casts the result to the type it stored, and ClassNotFoundException propagates if that
     * class cannot be loaded.
     */
    public static Object HashMapDeserialize( String string ) throws IOException, ClassNotFoundException {
        byte[] b = new byte[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = Base64.getDecoder().decode(string);
        }
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b));
        Object ret = ois.readObject();
        ois.close();
        return ret;
    }

    /**
     * Writes the object with Java serialization and returns the bytes as standard Base64 text, so
     * it fits in a string preference. java.util.Base64 exists from API 26, which is why the
     * version check is there; on earlier releases the result is an empty string.
     */
    public static String HashMapSerialize(Serializable object ) throws IOException {
        ByteArrayOutputStream byos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(byos);

        oos.writeObject(object);
        oos.close();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64.getEncoder().encodeToString(byos.toByteArray());
        }
        return "";
    }

    /**
     * Maps a known API tag to a primary URL and a direct fallback URL. Any other tag, e.g. "v9",
     * leaves both URLs unchanged and only logs a warning.
     */
    public static void SetApiVersion(@NonNull String theApi)
    {
        GSLogger.d("SetApiVersion: theApi: " + theApi);
        try {
            switch (theApi) {
                case "v7":
                    SetServer(AdsSettings.BASE_URL_V7);
                    SetServerFallback(AdsSettings.BASE_URL_V7_DIRECT);
                    break;
                case "v8":
                    SetServer(AdsSettings.BASE_URL_V8);
                    SetServerFallback(AdsSettings.BASE_URL_V8_DIRECT);
                    break;
                default:
                    GSLogger.w("SetApiVersion: unknown server, won't be settled, default version stays");
                    break;
            }
        }catch (Exception e) {
            GSLogger.e("SetApiVersion: failed with exception: " + e.getMessage());
        }
        GSLogger.d("SetApiVersion: BASE_URL now: " + AdsSettings.BASE_URL);
    }

    public static void SetDebugMirrorEvents(boolean debugMirrorEvents)
    {
        GSLogger.d("SetDebugMirrorEvents: " + GSSettings.mDebugMirrorEvents + " -> " + debugMirrorEvents);
        GSSettings.mDebugMirrorEvents = debugMirrorEvents;
    }

    public static void SetEventsDebugMode(int theMode) {
        AdsSettings.EVENTS_DEBUG_MODE = theMode;
    }

    /**
     * These static switches live on GSSettings and AdsSettings, so they affect the whole process,
     * not just one instance.
     */
    public static void SetLogging(boolean debugLogging)
    {
        GSLogger.d("SetLogging: " + GSSettings.mDebugLogging + " -> " + debugLogging);
        GSSettings.mDebugLogging = debugLogging;
    }

    /**
     * Changes the process-wide base URL. RefreshURLs follows so that URLs derived from it are
     * rebuilt.
     */
    public static void SetServer(@NonNull String theServer)
    {
        // Current settings
        AdsSettings.BASE_URL = theServer;
        AdsSettings.RefreshURLs();
        GSLogger.d("SetServer: base url: " + theServer);
    }

    /**
     * Unlike SetServer, no RefreshURLs call follows, so only FALLBACK_URL itself changes.
     */
    public static void SetServerFallback(@NonNull String theServer)
    {
        // Current settings
        AdsSettings.FALLBACK_URL = theServer;
        GSLogger.d("SetServer: fallback url: " + theServer);
    }

    /**
     * Registers a service unless one of the exact same runtime class is already present. The first
     * instance wins and later duplicates are dropped with an error log. Null is ignored, and an
     * uninitialized service is still added after a warning.
     */
    private void addService(@Nullable GSService theService)
    {
        GSLogger.d("GSServices: AddService: " + (theService != null ? theService.toString() : null));

        if(theService != null) {
            if (!theService.IsInitialized()) {
                GSLogger.w("GSServices: AddService: service we are trying to add isn't initialized, some problems may occur lately");
            }
            // The duplicate scan and the add run under one lock, so two threads cannot both pass
            // the scan for the same class.
            synchronized (mServices) {
                Class<? extends GSService> classToAdd = theService.getClass();
                for (GSService existingService : this.mServices) {
                    Class<? extends GSService> existingClass = existingService.getClass();
                    if (existingClass.equals(classToAdd)) {
                        GSLogger.e("GSServices: AddService: service of type '" + existingClass.toString() + "' already exists");
                        return;
                    }
                }
                this.mServices.add(theService);
                GSLogger.d("GSServices: AddService: success");
            }
        }
    }

    /**
     * Loads a service by class name, so the SDK builds without the optional modules. The class
     * must have a public constructor taking GSServices and must implement GSService. Any failure,
     * including a missing module, returns null.
     */
    private GSService createService(@NonNull String className, @NonNull String serviceName)
    {
        GSService result = null;
        GSLogger.d("GSServices: Trying to create " + serviceName);

        try {
            // Disabled on server OR not
            boolean attemptToCreate = true;
            // A server setting named after the class with "_disabled" appended, e.g.
            // "com.jalnolix.gsads.GSAds_disabled" set to 1, skips creation entirely.
            if(mSettings.GetSettingInt(className + "_disabled", 0) == 1) {
                attemptToCreate = false;
                GSLogger.w("GSServices: service '" + className + "' is disabled with server flag");
            }
            if(attemptToCreate) {
                Class<?> cls = Class.forName(className);
                Constructor ctr = cls.getConstructor(GSServices.class);
                Object object = ctr.newInstance(this);
                if (object instanceof GSService) {
                    result = (GSService) object;
                } else {
                    GSLogger.e("GSServices: Can't create " + serviceName + " - instance isn't a GI service");
                }
            }
        } catch (Exception ex) {
            GSLogger.e("GSServices: Can't create " + serviceName + " by reflection: " + ex.getMessage());
        }

        if(result != null) {
            GSLogger.d("GSServices: " + serviceName + " created!");
        }

        return result;
    }

    /**
     * Asks Crashlytics whether the last run crashed and records an inner "crashed" event if so.
     * Crashlytics is reached only by reflection, so there is no compile-time dependency. A missing
     * library or any reflective failure logs a warning and counts as no crash.
     */
    private void checkCrashOnPreviousLaunch()
    {
        boolean crashlyticsResult = false;
        try {
            Class<?> clazz = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");
            boolean found = false;
            // Matches public methods by name instead of calling getMethod. The outer loop stops
            // once a getInstance result has offered didCrashOnPreviousExecution.
            for (Method iter : clazz.getMethods()) {
                if (iter.getName().equals("getInstance")) {
                    Object objCrashlytics = iter.invoke(null);
                    GSLogger.d("GSServices: CheckCrashOnPreviousLaunch: crashlytics instance found");
                    for (Method iterCr : objCrashlytics.getClass().getMethods()) {
                        if (iterCr.getName().equals("didCrashOnPreviousExecution")) {
                            crashlyticsResult = (boolean) iterCr.invoke(objCrashlytics);
                            GSLogger.d("GSServices: CheckCrashOnPreviousLaunch: result with reflected operations: " + crashlyticsResult);
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    break;
                }
            }
        } catch (Exception ex) {
            GSLogger.w("GSServices: CheckCrashOnPreviousLaunch: exception: " + ex.getMessage());
        }

        boolean didCrashOnPreviousExecution = crashlyticsResult == true;
        if (didCrashOnPreviousExecution) {
            // This runs from the constructor while the state is WAITING, so routeEvent queues the
            // event until settings load.
            AdsEvent eventCrash = new AdsEvent("crashed");
            RecordInnerEvent(eventCrash);
        }
    }

    /**
     * Brings a newly created service up to date with the callbacks it missed: every integration,
     * preroll and incentive seen so far, in arrival order, then OnSettingsUpdated. Nothing is
     * replayed unless settings are LOADED.
     */
    private void configurePostService(@Nullable  GSService theService)
    {
        GSLogger.d("GSServices: PostConfigureService: try service: " + theService.toString());
        boolean shouldConfigure = IsInited();
        if (shouldConfigure) {
            GSLogger.d("GSServices: PostConfigureService: already inited (settings loaded), so let's post configure");
            for (Pair<String, JSONObject> iter : mIntegrationActive) {
                theService.OnIntegrationActive(iter.first, iter.second);
            }
            for (String iter : mPrerollEnabled) {
                theService.OnPrerollEnabled(iter);
            }
            for (JSONObject iter : mInsentives) {
                theService.OnInsentive(iter);
            }
            if (mState == SettingsState.SS_LOADED) {
                theService.OnSettingsUpdated();
            }
        }
    }

    /**
     * Always logs the error and records an "error_alert" inner event. A cancelable dialog is
     * posted to the UI thread only when debug logging is on and the server flag named by
     * theDebugFlag is 1; an absent flag counts as 1. dialog_show_called means the dialog was
     * posted, not that it appeared.
     */
    public void AlertError(@NonNull String theError, @NonNull String theDebugFlag)
    {
        GSLogger.e(theError, false);
        boolean called = false;
        if(GSSettings.mDebugLogging && GetSettings().GetSettingInt(theDebugFlag, 1) == 1) {
            if(mActivity != null) {
                try {
                    // The builder runs inside the posted task, so its failures are caught there
                    // and do not change called.
                    mActivity.runOnUiThread(() -> {
                        try {
                            new AlertDialog.Builder(mActivity)
                                    .setTitle("Error")
                                    .setMessage(theError)
                                    .setCancelable(true)
                                    .show();
                        } catch (Exception dialogEx) {
                            GSLogger.e("GSServices: AlertError: Cannot show alert dialog, exception: " + dialogEx.getMessage());
                        }
                    });
                    called = true;
                } catch (Exception ex) {
                    GSLogger.e("GSServices: AlertError: Cannot run ui thread to show alert dialog, exception: " + ex.getMessage());
                }
            } else {
                GSLogger.e("GSServices: AlertError: Cannot show alert dialog as mActivity is null, call GSServices.Init() earlier before initializing subsystem");
            }
        }

        AdsEvent event = new AdsEvent("error_alert").With("error", theError).With("flag", theDebugFlag).With("dialog_show_called", called);
        RecordInnerEvent(event);
    }

    @NonNull
    public String CreateOrLoadDevID()
    {
        String result = GetLocalSettingString("devid", null);
        if(result == null || result.isEmpty()) {
            result = UUID.randomUUID().toString();
            SetSetting("devid", result);
        }
        return result;
    }

    /**
     * Creates the payment module once by trying each store-specific class in a fixed order; the
     * first class present in the build wins. Later calls return the same object. On both paths the
     * module gets current settings and the ads conflict check runs.
     */
    public GSPay CreatePay() {
        if(mPay != null) {
            GSLogger.w("GSServices: CreatePay: GSPay is already created, will return it");
        } else {
            mPay = createNativePay("com.jalnolix.gspayamazon.GSPayAmazon", "GSPayAmazon");
            if (mPay == null) {
                mPay = createNativePay("com.jalnolix.gspaysamsung.GSPaySamsung", "GSPaySamsung");
            }
            if (mPay == null) {
                mPay = createNativePay("com.jalnolix.gspayhuawei.GSPayHuawei", "GSPayHuawei");
            }
            if (mPay == null) {
                mPay = createNativePay("com.jalnolix.gspaygoogle.GSPayGoogle", "GSPayGoogle");
            }
            if (mPay == null) {
                mPay = createNativePay("com.jalnolix.gspayfacebook.GSPayFacebook", "GSPayFacebook");
            }
            if (mPay == null) {
                mPay = createNativePay("com.jalnolix.gspaycloud.GSPayCloud", "GSPayCloud");
            }
        }
        if (mPay == null) {
            GSLogger.e("GSServices: CreatePay: GSPay wasn't created (have you forgot to add native pay module in gradle?)");
        } else {
            mPay.OnSettingsUpdated();
            // A pay with this name alongside initialized ads triggers AlertError. InitAds uses the
            // same flag for the reverse order, so the conflict is reported whichever side is set
            // up second.
            if (mPay.GetName().equals("Amazon") && mAdsInitialized) {
                this.AlertError("GSServices: CreatePay: GSPay implementation created on Amazon platform while GSAds is also activated (shouldn't be)", "services_check_ads_init_amazon");
            }
        }
        return mPay;
    }

    @NonNull
    public GSABTestManager GetABTestManager() {
        return mABTestManager;
    }

    @Nullable
    public Activity GetActivity() {
        return mActivity;
    }

    @Nullable
    public GSAdvertisingIDProvider GetAdvertisingIDProvider()
    {
        return mAdvertisingIDProvider;
    }

    @NonNull
    public String GetAppVersionName() {
        return mAppVersionName;
    }

    public long GetAppVersionNameCode() {
        return mAppVersionCode;
    }

    @NonNull
    public Application GetApplication() {
        return mApplication;
    }

    /**
     * Returns -1 when the state cannot be read, including before Init, when mConnectivity is still
     * null.
     */
    public int GetConnectionState() {
        int result;
        try {
            result = mConnectivity.GetState();
        } catch (Exception ex) {
            GSLogger.e("GSServices: GetConnectionState failed with exception: " + ex.getMessage());
            result = -1;
        }
        return result;
    }

    @Nullable
    public Context GetContext() {
        return mContext;
    }

    /**
     * Returns the stored map itself, not a copy. It is null until WithConversion or
     * WithConversionFailed has run.
     */
    @Nullable
    public Map<String, String> GetConversionData()
    {
        synchronized (mConversionLock) {
            return mConversionData;
        }
    }

    @NonNull
    public List<AdsEvent> GetDelayedEvents() {
        // Returns a copy taken under the list lock, so callers can iterate while new events are
        // still being queued.
        synchronized (mDelayedEvents) {
            return new LinkedList<>(mDelayedEvents);
        }
    }

    @NonNull
    public GSDownloadQueue GetDownloadQueue() {
        return mDownloadQueue;
    }

    @NonNull
    public String GetLastNetwork() {
        return mLastNetwork;
    }

    /**
     * Reads a long from the named preference file; theTag only labels the log lines. Any failure
     * returns theDefault, such as a null mContext after OnDestroy or a key stored as another type,
     * which makes getLong throw.
     */
    public long GetLocalSettingLong(@Nullable String theFilename, @NonNull String theTag,
                                    @NonNull String theKey, long theDefault) {
        long result = theDefault;
        try {
            SharedPreferences sharedPref = mContext.getApplicationContext().getSharedPreferences(
                    theFilename, Context.MODE_PRIVATE);
            result = sharedPref.getLong(theKey, theDefault);
            GSLogger.d(theTag + ": GetLocalSettingLong (" + theFilename + "): success: " + theKey + " = '" + result + "'");
        } catch (Exception ex) {
            GSLogger.d(theTag + ": GetLocalSettingLong (" + theFilename + "): exception: " + ex.getMessage());
        }
        return result;
    }

    @Nullable
    public String GetLocalSettingString(@NonNull String theKey, @Nullable String theDefault) {
        // Shortcut to the common preference file with a fixed log tag.
        return this.GetLocalSettingString(GSSettings.TRAF_FILENAME, "default", theKey, theDefault);
    }

    /**
     * Returns 0 when no activity is set; otherwise returns the activity's Configuration
     * orientation constant.
     */
    public int GetOrientation() {
        int result = 0;
        Context mainContext = mActivity;
        if(mainContext != null) {
            result = mainContext.getResources().getConfiguration().orientation;
        }
        return result;
    }

    /**
     * Logs an error when CreatePay has not been called yet, and the result may be null.
     */
    public GSPay GetPay() {
        return this.getPayOrWarn(true);
    }

    @NonNull
    public String GetProjectID()
    {
        return mProjectID;
    }

    @Nullable
    public GSPurchaseValidator GetPurchaseValidator() {
        return mPurchaseValidator;
    }

    @NonNull
    public String GetSDKVersion() {
        return mSDKVersion;
    }

    @NonNull
    public String GetServerCountry() {
        return mUser.GetServerCountry();
    }

    public boolean GetServerOrganic() {
        return mUser.GetServerOrganic();
    }

    /**
     * Device epoch seconds corrected by the last measured offset. Example: if SetServerTime
     * received 1700 while the device read 1600, a later device reading of 1650 gives 1750.
     */
    public long GetServerTime() {
        long curTime = System.currentTimeMillis() / 1000;
        curTime += mServerTimeDiff;
        return curTime;
    }

    public long GetServerTimeDiff() {
        return this.mServerTimeDiff;
    }

    /**
     * Returns a snapshot copy, so a service added or removed during a broadcast does not disturb
     * the loop.
     */
    @NonNull
    public List<GSService> GetServices() {
        LinkedList<GSService> result = new LinkedList<>();
        synchronized (mServices) {
            for (GSService iter : mServices) {
                result.add(iter);
            }
        }
        return result;
    }

    /**
     * Reads from the common preference file. A missing key, a value stored as another type, or a
     * null context all return theDefault.
     */
    public boolean GetSettingBoolean(@NonNull String theKey, boolean theDefault)
    {
        boolean result = theDefault;
        try {
            SharedPreferences sharedPref = mContext.getSharedPreferences(
                    GSSettings.TRAF_FILENAME, Context.MODE_PRIVATE);
            result = sharedPref.getBoolean(theKey, theDefault);
        } catch (Exception ex) {
            GSLogger.w("GetSettingBoolean '" + theKey + "' (default '" + theDefault + "') failed: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Same fallback rules as GetSettingBoolean. Callers pass -1 or 0 as a "never stored" marker.
     */
    public long GetSettingLong(@NonNull String theKey, long theDefault)
    {
        long result = theDefault;
        try {
            SharedPreferences sharedPref = mContext.getSharedPreferences(
                    GSSettings.TRAF_FILENAME, Context.MODE_PRIVATE);
            result = sharedPref.getLong(theKey, theDefault);
        } catch (Exception ex) {
            GSLogger.w("GetSettingLong '" + theKey + "' (default '" + theDefault + "') failed: " + ex.getMessage());
        }
        return result;
    }

    public GSSettings GetSettings() {
        return mSettings;
    }

    public Stats GetStats() {
        return mStats;
    }

    public User GetUser() {
        return mUser;
    }

    /**
     * Second setup step. It publishes this object as the instance, binds it to the activity,
     * builds the helpers that need an activity, and starts settings loading by moving the state to
     * LOADING. It throws when an instance is already live or the activity is null.
     */
    public GSServices Init(@NonNull Activity theActivity) throws Exception {
        GSLogger.d("Initing GSSERVICES");
        if (mInstance != null) {
            GSLogger.d("GSSERVICES already inited");
            throw new Exception("Already inited");
        }
        if(theActivity == null) {
            // mActivity is still null here, so AlertError cannot show a dialog. Only the log line
            // and the error_alert event are produced.
            AlertError("GSServices: Init: Trying to init services with null activity", "services_init_check_activity");
            throw new Exception("null activity passed");
        }
        mInstance = this;
        mActivity = theActivity;
        mContext = mActivity.getApplicationContext();
        mConnectivity = new GSConnectivity(mActivity.getApplicationContext(), this);
        mInternetReceiver = new GSInternetReceiver(this);

        // The A/B test manager decides whether the loader may fetch settings at all.
        mLoadingEnabled = mABTestManager.GetABTestAllowSettingsLoading();
        mDownloadQueue = new GSDownloadQueue();
        mState = SettingsState.SS_LOADING;
        mSettingsLoader = new AdsSettingsLoader(this, mProjectID, mLoadingEnabled);
        // With 0 stored, the first OnResume after Init sees the whole epoch-seconds clock as the
        // pause length. That counts as a new session unless NEW_SESSION_TIME is even larger.
        mLastPauseTime = 0;

        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            mAppVersionName = pInfo.versionName;
            mAppVersionCode = pInfo.versionCode;
        } catch (Exception ex) {
            // On failure the name carries the exception text and the code is 0, so Init never
            // fails on version lookup.
            mAppVersionName = "cannot get (exception: " + ex.getMessage() + ")";
            mAppVersionCode = 0;
        }
        GSLogger.d("GSSERVICES inited, app version name: " + mAppVersionName +
                ", app version code: " + mAppVersionCode +
                ", project ID: " + mProjectID +
                ", SDKVersion: " + this.GetSDKVersion()
        );

        return this;
    }

    @NonNull
    public GSService InitAds(@NonNull Activity theActivity) throws Exception
    {
        if (mAdsInitialized) {
            throw new Exception("Ads already inited");
        }
        // This only reports through AlertError; ads setup continues either way.
        if (this.IsPayActive("Amazon")) {
            this.AlertError("GSServices: InitAds: trying to init Ads while they are closed for Amazon platform for now", "services_check_ads_init_amazon");
        }
        // Set before creation, so even a failed attempt blocks a second call until OnDestroy
        // resets it.
        mAdsInitialized = true;
        GSService service = createService("com.jalnolix.gsads.GSAds", "GSAds");
        Method method = findInitMethod(service);
        try {
            method.invoke(service, theActivity, mProjectID);
            configurePostService(service);
            addService(service);
        } catch (Exception ex) {
            GSLogger.e("GSServices: Can't init GSAds: " + ex.getMessage());
        }
        return service;
    }

    @NonNull
    public GSService InitD2D(@NonNull String clientID, @NonNull String clientSecret)
    {
        GSService service = createService("com.jalnolix.gsd2d.GSD2DService", "GSD2DService");
        Method method = findInitMethod(service);
        try {
            method.invoke(service, clientID, clientSecret);
            configurePostService(service);
            addService(service);
        } catch (Exception ex) {
            String exMessage = ex.getCause() != null ? ex.getCause().getMessage() : "null cause";
            GSLogger.e("GSServices: Can't init GSD2DService: " + exMessage + ", message: " + ex.getMessage());
        }
        return service;
    }

    @NonNull
    public GSService InitGSConsent(@NonNull Activity theActivity, @NonNull JSONObject settings)
    {
        GSService service = createService("com.jalnolix.gsconsent.GSConsent", "GSConsent");
        Method method = findInitMethod(service);
        try {
            method.invoke(service, settings);
            configurePostService(service);
            if (service.IsInitialized()) {
                addService(service);
            }
        } catch (Exception ex) {
            GSLogger.e("GSServices: Can't init GSConsent: " + ex.getMessage());
        }
        return service;
    }

    @NonNull
    public GSService InitGSMagic(@NonNull Activity theActivity)
    {
        GSService service = createService("com.jalnolix.gsmagic.GSMagic", "GSMagic");
        Method method = findInitMethod(service);
        try {
            method.invoke(service, theActivity);
            configurePostService(service);
            addService(service);
        } catch (Exception ex) {
            GSLogger.e("GSServices: Can't init GSMagic: " + ex.getMessage());
        }
        return service;
    }

    @NonNull
    public GSService InitGameplay(@NonNull Activity theActivity)
    {
        GSService service = createService("com.jalnolix.gsgameplay.GSGameplay", "GSGameplay");
        Method method = findInitMethod(service);
        try {
            method.invoke(service, mProjectID, theActivity);
            configurePostService(service);
            addService(service);
        } catch (Exception ex) {
            GSLogger.e("GSServices: Can't init GSGameplay: " + ex.getMessage());
        }
        return service;
    }

    @NonNull
    public GSService InitNoTraf(@NonNull Application theApplication)
    {
        GSService service = createService("com.jalnolix.gsnotraf.GSNoTraf", "GSNoTraf");
        Method method = findInitMethod(service);
        try {
            method.invoke(service, theApplication);
            configurePostService(service);
            addService(service);
        } catch (Exception ex) {
            GSLogger.e("GSServices: Can't init GSNoTraf: " + ex.getMessage());
        }
        return service;
    }

    @NonNull
    public GSService InitNotifications(@NonNull Activity theActivity, @NonNull String theDefaultIconKey)
    {
        GSService service = createService("com.jalnolix.gsnotifications.GSNotifications", "GSNotifications");
        Method method = findInitMethod(service);
        try {
            method.invoke(service, theActivity.getApplicationContext(), theDefaultIconKey);
            addService(service);
        } catch (Exception ex) {
            GSLogger.e("GSServices: Can't init GSNotifications: " + ex.getMessage());
        }
        return service;
    }

    @NonNull
    public GSService InitTraf(@NonNull String deviceID, @Nullable  String hashKey)
    {
        GSService service = createService("com.jalnolix.gstraf.GSTraf", "GSTraf");
        Method method = findInitMethod(service);
        try {
            method.invoke(service, deviceID, hashKey);
            configurePostService(service);
            addService(service);
        } catch (Exception ex) {
            GSLogger.e("GSServices: Can't init GSTraf: " + ex.getMessage() +
                    ", cause: " + (ex.getCause() != null ? ex.getCause().toString() : "null"));
        }
        return service;
    }

    @NonNull
    public GSService InitWebview(@NonNull Activity theActivity)
    {
        GSService service = createService("com.jalnolix.gswebview.GSWebViewService", "GSWebView");
        Method method = findInitMethod(service);
        try {
            method.invoke(service, theActivity);
            configurePostService(service);
            addService(service);
        } catch (Exception ex) {
            GSLogger.e("GSServices: Can't init GSWebView: " + ex.getMessage());
        }
        return service;
    }

    /**
     * True when an advertising ID is known but its encoded hash differs from the one saved after
     * the last successful send. That includes the case where nothing was ever saved and the read
     * returns -1. A null or empty ID is never pending.
     */
    public boolean IsADVIDPending()
    {
        String advid = mUser.GetADVID();
        if(advid == null || advid.isEmpty()) {
            return false;
        }
        String advidEncoded = GSUtils.Encode(advid);
        // String.hashCode is an int widened to long, so the same text yields the same stored value
        // across runs.
        long hash = advidEncoded.hashCode();
        return hash != this.GetSettingLong(KEY_ADVID, -1);
    }

    /**
     * Three-valued result: null when the UI mode service is unavailable or the query throws,
     * otherwise whether the current mode type is television.
     */
    @Nullable
    public Boolean IsAndroidTV()
    {
        Boolean result = null;
        try {
            UiModeManager uiModeManager = (UiModeManager) mContext.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null) {
                result = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
            }
        } catch (Exception ex) {
            GSLogger.w("IsAndroidTV: exception: " + ex.getMessage());
        }

        return result;
    }

    /**
     * True only strictly after the first recorded run and within theSecondsThreshold seconds of
     * it. Example: install 1000, now 1500, threshold 600 gives 500 < 600, so true; now equal to
     * install gives false.
     */
    public boolean IsFreshInstall(long theSecondsThreshold) {
        long installTime = getInstallTimestamp();
        long now = System.currentTimeMillis() / 1000;
        return (now > installTime) && (now - installTime < theSecondsThreshold);
    }

    /**
     * True only after settings loaded; FAILED, LOADING and WAITING all count as not inited.
     */
    public boolean IsInited() {
        return mState == SettingsState.SS_LOADED;
    }

    /**
     * False before Init, because the connectivity helper does not exist yet.
     */
    public boolean IsInternetConnected() {
        return mConnectivity != null && mConnectivity.IsInternetConnected();
    }

    public boolean IsLocalSettingPresent(@NonNull String theKey) {
        return IsLocalSettingPresent(GSSettings.TRAF_FILENAME, "default", theKey);
    }

    /**
     * Matches the created pay module by its GetName. Returns false when there is none, without the
     * warning GetPay logs.
     */
    public boolean IsPayActive(@NonNull String theName) {
        GSPay pay = this.getPayOrWarn(false);
        return pay != null && pay.GetName().equals(theName);
    }

    /**
     * True only between construction and Init.
     */
    public boolean IsWaiting() {
        return mState == SettingsState.SS_WAITING;
    }

    @NonNull
    public String LoadEncodedFile(@NonNull String theName) {
        return LoadEncodedFile(theName, false);
    }

    @NonNull
    public String LoadFile(@NonNull String theName)
    {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(mContext.getAssets().open(theName)));

            String temp;
            while ((temp = br.readLine()) != null) {
                if (sb.length() != 0) {
                    sb.append("\n");
                }
                sb.append(temp);
            }
        } catch (Exception e) {
            GSLogger.d("Failed to load file: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // br is null when the open failed. The empty catch absorbs that case, so the collected
            // text is still returned.
            try {
                br.close();
            } catch (Exception ex) {
            }
        }
        return sb.toString();
    }

    /**
     * Forwards an activity result to every service, catching each service's failure separately so
     * the rest still run, then passes it to the pay module if one exists.
     */
    public void OnActivityResult(int requestCode, int resultCode, Intent data)
    {
        for (GSService iter : this.GetServices()) {
            try {
                iter.OnActivityResult(requestCode, resultCode, data);
            } catch (Exception ex) {
                GSLogger.e("OnActivityResult failed: " + ex.getMessage());
            }
        }
        GSPay pay = this.getPayOrWarn(false);
        if (pay != null) {
            pay.OnActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Activates the stats sender the server names. The AWS sender takes its key from "app" and its
     * secret from "key"; a missing field throws JSONException to the caller. Other names are
     * ignored.
     */
    public void OnAnalyticsActive(@NonNull String theName, @NonNull JSONObject theServiceJSON) throws JSONException
    {
        if (theName.equals(Stats.SENDER_AWS)) {
            String key = theServiceJSON.getString("app");
            String secret = theServiceJSON.getString("key");
            this.GetStats().ActivateAWSSender(mContext.getApplicationContext(), key, secret, false);
        } else if (theName.equals(Stats.SENDER_FIREBASE)) {
            this.GetStats().ActivateFirebaseSender(false);
        }
    }

    /**
     * Stores the attribution, replacing null with an empty map so SetListener knows data arrived.
     * The current listener still receives the original argument, which may be null.
     */
    public void OnAppOpenAttribution(@Nullable Map<String, String> theData)
    {
        mAppOpenAttribution = theData;
        if (theData == null) {
            mAppOpenAttribution = new HashMap<>();
        }

        // Read once into a local, so the check and the call use the same listener.
        GSServicesListener listener = mListener;
        if (listener != null) {
            listener.OnAppOpenAttribution(theData);
        }

        GSLogger.d("GSServices: OnAppOpenAttribution: size: " + mAppOpenAttribution.size());
    }

    public void OnCreate()
    {
        GSLogger.d("GSServices: OnCreate");
        mStats.OnCreate();
    }

    /**
     * Tears down for the next setup: the pay module gets its destroy call, services are dropped,
     * and the ads flag and instance slot are reset so Init can run again. mState and the replay
     * logs are kept.
     */
    public void OnDestroy() {
        GSLogger.d("GSServices: OnDestroy");
        GSPay pay = this.getPayOrWarn(false);
        if (pay != null) {
            pay.OnDestroy();
        }

        synchronized (mServices) {
            mServices.clear();
        }

        // From here on the preference and file helpers see a null context and fall back to
        // defaults or log failures.
        mContext = null;
        mAdsInitialized = false;
        mInstance = null;
    }

    public void OnIncomingBonus(@NonNull String theName, @NonNull String theValue) {
        for (GSService iter : this.GetServices()) {
            iter.OnIncomingBonus(theName, theValue);
        }
    }

    /**
     * Called by the advertising-ID provider. A failed lookup leaves the stored ID unchanged.
     */
    @Override
    public void OnInfoReceived(boolean theResult, boolean theLatEnabled, @Nullable String theAdvertisingID)
    {
        GSLogger.d("OnInfoReceived ADVID: result = " + theResult +
                ", LAT: " + theLatEnabled + ", advertising ID = " + theAdvertisingID);
        if (theResult) {
            this.setAdvidInternal(theAdvertisingID);
        }
    }

    /**
     * Broadcast first, then recorded so that services created later get it through
     * configurePostService. The log grows until OnReconfigured clears it.
     */
    public void OnInsentive(@NonNull JSONObject theInsentive)
    {
        for (GSService iter : this.GetServices()) {
            iter.OnInsentive(theInsentive);
        }
        mInsentives.add(theInsentive);
    }

    public void OnIntegrationActive(@NonNull String theName, @NonNull JSONObject theJSON)
    {
        for (GSService iter : this.GetServices()) {
            iter.OnIntegrationActive(theName, theJSON);
        }
        mIntegrationActive.add(new Pair<>(theName, theJSON));
    }

    /**
     * When connectivity returns, services are told first. Then a FAILED settings load is retried
     * and an ADVID held back earlier is sent.
     */
    public void OnInternetAvailable() {
        for (GSService iter : this.GetServices()) {
            iter.OnInternetAvailable();
        }

        // we may init settings here
        this.TryToInit();
        if (this.IsADVIDPending()) {
            setAdvidInternal(this.GetUser().GetADVID());
        }
    }

    /**
     * Retries a failed settings load before services hear about the new session.
     */
    public void OnNewSession() {
        this.TryToInit(); // this may be useful for failed settings load recover
        for (GSService iter : this.GetServices()) {
            iter.OnNewSession();
        }
    }

    public void OnPause(@NonNull Activity theActivity) {
        GSLogger.d("GSServices: OnPause");
        for (GSService iter : this.GetServices()) {
            iter.OnPause(theActivity);
        }
        mInternetReceiver.OnPause(theActivity);

        mStats.OnPause();

        // OnResume compares against this time to decide whether the pause was long enough for a
        // new session.
        mLastPauseTime = System.currentTimeMillis() / 1000;

        GSPay pay = this.getPayOrWarn(false);
        if (pay != null) {
            pay.OnPause();
        }
        mAdvertisingIDProvider.OnPause();
    }

    public void OnPrerollEnabled(@NonNull String thePrerollID)
    {
        for (GSService iter : this.GetServices()) {
            iter.OnPrerollEnabled(thePrerollID);
        }
        mPrerollEnabled.add(thePrerollID);
    }

    /**
     * Drops the replay logs so services created afterwards are not fed callbacks from the previous
     * configuration. Services already running are not told.
     */
    public void OnReconfigured()
    {
        GSLogger.d("GSServices: OnReconfigured");
        mIntegrationActive.clear();
        mPrerollEnabled.clear();
        mInsentives.clear();
    }

    /**
     * Besides forwarding, starts a new session when the time since the last pause exceeds
     * NEW_SESSION_TIME seconds, then reloads settings unless the server sets reload_settings to 0.
     * Example with a 1800 s threshold: pause at 10000, resume at 12000 gives 2000 > 1800.
     */
    public void OnResume(@NonNull Activity theActivity) {
        GSLogger.d("GSServices: OnResume");
        for (GSService iter : this.GetServices()) {
            iter.OnResume(theActivity);
        }
        mInternetReceiver.OnResume(theActivity);

        mStats.OnResume();

        long curTime = System.currentTimeMillis() / 1000;
        if ((curTime - mLastPauseTime) > AdsSettings.NEW_SESSION_TIME) {
            this.OnNewSession();
            if (mSettings.GetSettingInt("reload_settings", 1) == 1) {
                this.UpdateSettings();
            }
        }
        GSPay pay = this.getPayOrWarn(false);
        if (pay != null) {
            pay.OnResume();
        }
        mAdvertisingIDProvider.OnResume();
    }

    /**
     * Only the "CONSENT" ID creates anything, and only when no consent service is registered yet;
     * other IDs just log. A newly created service is reported to the listener on the UI thread.
     */
    public void OnServiceActive(@NonNull String theName, @NonNull JSONObject theServiceJSON) {
        GSService result = null;
        if (theName.compareTo("CONSENT") == 0) {
            // Class.toString prefixes "class " to the name, so the comparison string includes it.
            if (!this.hasServiceOfClass("class com.jalnolix.gsconsent.GSConsent")) {
                result = this.InitGSConsent(mActivity, theServiceJSON);
            } else {
                GSLogger.d("GSServices: OnServiceActive: for ID '" + theName + "', service is already presented, skip creation");
            }
        }
        GSLogger.d("GSServices: OnServiceActive: for ID '" + theName + "' with data '" + theServiceJSON.toString() + "' service created is: " + result);

        if (result != null && mListener != null) {
            GSService res = result;
            mActivity.runOnUiThread(() -> mListener.OnServiceCreated(res));
        }
    }

    /**
     * Marks the load as failed so TryToInit or the next recorded event retries it, then notifies
     * services and the settings listener.
     */
    public void OnSettingsFailed(@NonNull String theError) {
        mState = SettingsState.SS_FAILED;

        for (GSService iter : this.GetServices()) {
            iter.OnSettingsFailed(theError);
        }
        if (mSettingsListener != null) {
            mSettingsListener.OnSettingsFailed(theError);
        }
    }

    /**
     * The state is set first, so events recorded from inside the callbacks below go straight
     * through instead of being queued. Queued events are flushed after stats is told to init; then
     * server time, pay and the A/B test manager are updated.
     */
    public void OnSettingsUpdated() {
        mState = SettingsState.SS_LOADED;

        for (GSService iter : this.GetServices()) {
            iter.OnSettingsUpdated();
        }

        this.GetStats().OnInit();
        this.GetStats().OnSettingsUpdated();

        synchronized (mDelayedEvents) {
            for (AdsEvent iter : mDelayedEvents) {
                // Queued events go through SendQueued, not SendEvent. The list is cleared under
                // the same lock, so no event is flushed twice.
                this.GetStats().SendQueued(iter);
            }
            mDelayedEvents.clear();
        }

        if (mSettingsListener != null) {
            mSettingsListener.OnSettingsUpdated();
        }
        // The server's "time" setting becomes the clock offset. When absent (0), the offset
        // stays as it was.
        int aServerTime = mSettings.GetSettingInt("time", 0);
        if (aServerTime != 0)
            SetServerTime(aServerTime);

        if (mPay != null) {
            mPay.OnSettingsUpdated();
        }

        mABTestManager.OnSettingsUpdated();
    }

    public void OnUserUpdated() {
        for (GSService iter : this.GetServices()) {
            iter.OnUserUpdated();
        }
    }

    /**
     * The three Record methods differ only in the prefix stamped on the event before routeEvent.
     */
    public void RecordCustomEvent(@NonNull AdsEvent theEvent) {
        routeEvent(mEventPrefixCustom, theEvent);
    }

    public void RecordGameEvent(@NonNull AdsEvent theEvent) {
        routeEvent(mEventPrefixGame, theEvent);
    }

    public void RecordInnerEvent(@NonNull AdsEvent theEvent) {
        routeEvent(mEventPrefixInner, theEvent);
    }

    /**
     * Only warns when CreatePay has not run, so this must be called after CreatePay.
     */
    public void RegisterGameplayListener(@NonNull IGSGameplayListener listener) {
        if(mPay != null) {
            mPay.RegisterGameplayListener(listener);
        } else {
            GSLogger.w("GSServices: RegisterGameplayListener: payment not created yet");
        }
    }

    /**
     * Returns true only when the key existed and its removal was submitted. A missing key returns
     * false without writing anything.
     */
    public boolean RemoveLocalSetting(@Nullable String theFilename, @NonNull String theTag, @NonNull String theKey) {
        boolean result = false;
        try {
            if(IsLocalSettingPresent(theFilename, theTag, theKey)) {
                SharedPreferences sharedPref = mContext.getApplicationContext().
                        getSharedPreferences(theFilename, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove(theKey);
                editor.apply();
                result = true;
                GSLogger.d(theTag + ": RemoveLocalSetting (" + theFilename + "): success: " + theKey);
            } else {
                GSLogger.d(theTag + ": RemoveLocalSetting (" + theFilename + "): key isn't present: " + theKey);
            }
        } catch (Exception ex) {
            GSLogger.d(theTag + ": RemoveLocalSetting (" + theFilename + "): exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Uses standard, not URL-safe, encoding, so it must be read back in the same mode by
     * LoadEncodedFile.
     */
    public void SaveEncodedFile(@NonNull String theName, @NonNull String theData) {
        this.SaveEncodedFile(theName, theData, false);
    }

    /**
     * Writes a string with apply: the in-memory value changes at once and the disk write happens
     * later. Failures are only logged.
     */
    public void SaveLocalSetting(@Nullable String theFilename, @NonNull String theTag,
                                 @NonNull String theKey, @NonNull String theValue) {
        try {
            SharedPreferences sharedPref = mContext.getApplicationContext().
                    getSharedPreferences(theFilename, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(theKey, theValue);
            editor.apply();
            GSLogger.d(theTag + ": SaveLocalSetting (" + theFilename + "): success: " + theKey + " = " + theValue);
        } catch (Exception ex) {
            GSLogger.d(theTag + ": SaveLocalSetting (" + theFilename + "): exception: " + ex.getMessage());
        }
    }

    /**
     * Stores server seconds minus device seconds. Example: theServerTime 1700 while the device
     * reads 1600 stores 100.
     */
    public void SetServerTime(long theServerTime) {
        long curTime = System.currentTimeMillis() / 1000;
        long diff = theServerTime - curTime;
        mServerTimeDiff = diff;
        GSLogger.d("Got server time diff: " + diff + " " + mServerTimeDiff + "/" + curTime);
    }

    public void SetPurchaseValidator(@Nullable GSPurchaseValidator thePurchaseValidator)
    {
        mPurchaseValidator = thePurchaseValidator;
    }

    public void SetLastNetwork(@Nullable String theNetwork) {
        GSLogger.d("Last network: " + theNetwork);
        mLastNetwork = theNetwork;
    }

    /**
     * Replays data that arrived before any listener was set: campaign, conversion data and
     * app-open attribution, each only if already received. Passing null just removes the listener.
     */
    public void SetListener(@Nullable GSServicesListener theListener) {
        mListener = theListener;
        if(mListener != null) {
            String campaign = mCampaign;
            if (campaign != null) {
                mListener.OnCampaignLoaded(campaign);
            }
            Map<String, String> conversion;
            synchronized (mConversionLock) {
                conversion = mConversionData;
            }

            if (conversion != null) {
                mListener.OnInstallConversionDataLoaded(conversion);
            }

            Map<String, String> attribution = mAppOpenAttribution;
            if (attribution != null) {
                mListener.OnAppOpenAttribution(attribution);
            }
        }
    }

    /**
     * Acts only on a change. The new flag goes to the loader, if it exists yet, and to every
     * service.
     */
    public void SetLoadingEnabled(boolean theLoadingEnabled) {
        if(mLoadingEnabled != theLoadingEnabled) {
            mLoadingEnabled = theLoadingEnabled;
            if(mSettingsLoader != null) {
                mSettingsLoader.SetLoadingEnabled(theLoadingEnabled);
            }

            for (GSService iter : this.GetServices()) {
                iter.LoadingEnabled(theLoadingEnabled);
            }
        }
    }

    /**
     * Long overload of the common-preference writer. Because of apply, the value can be read back
     * immediately.
     */
    public void SetSetting(@NonNull String theKey, long theValue) {
        try {
            SharedPreferences sharedPref = mContext.getSharedPreferences(
                GSSettings.TRAF_FILENAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(theKey, theValue);
            editor.apply();
        } catch (Exception ex) {
            GSLogger.w("SetSetting '" + theKey + "' = '" + theValue + "' failed: " + ex.getMessage());
        }
    }

    /**
     * Retries only a FAILED load; WAITING, LOADING and LOADED are left alone. Unlike
     * UpdateSettings, the reload passes false and no listener.
     */
    public void TryToInit() {
        if(mState == SettingsState.SS_FAILED) {
            mState = SettingsState.SS_LOADING;
            mSettingsLoader.Reload(false, null);
        }
    }

    public void UpdateLastPayTimestamp() {
        mUser.SaveLastPayTimestamp( System.currentTimeMillis() );
    }

    /**
     * Forced reload that reports to the settings listener. The loader is created in Init, so this
     * needs Init first.
     */
    public void UpdateSettings() {
        GSLogger.d("Update settings");
        mSettingsLoader.Reload(true, mSettingsListener);
    }

    /**
     * Pushes the ID to stats, the user record and every registered service, and returns this for
     * chaining.
     */
    public GSServices WithAFID(@NonNull String theAFID) {
        GSLogger.d("With AFID: " + theAFID);
        GetStats().SetAFID(theAFID);
        mUser.SetAFID(theAFID);
        for (GSService iter : this.GetServices()) {
            iter.SetAFID(theAFID);
        }
        return this;
    }

    public GSServices WithBigIap(boolean theBigIap) {
        GSLogger.d("With big iap: " + theBigIap);
        mUser.SetBigIap(theBigIap);
        return this;
    }

    /**
     * Handles install conversion data: picks a campaign, keeps the map for listeners and services,
     * then sends the data to the server once per distinct content.
     */
    public GSServices WithConversion(@NonNull Map<String, String> theConversion)
    {
        String campaign = null;
        try {
            // The campaign falls back to fb_campaign_name and then to an empty string, so
            // listeners always get a non-null campaign.
            campaign = theConversion.get("campaign");
        } catch (Exception ex) {
        }

        if (campaign == null) {
            try {
                campaign = theConversion.get("fb_campaign_name"); // to support facebook campaigns
            } catch (Exception ex) {
            }
        }
        if (campaign == null) {
            campaign = "";
        }

        mCampaign = campaign;
        if (mListener != null) {
            mListener.OnCampaignLoaded(campaign);
        }

        synchronized (mConversionLock) {
            mConversionData = theConversion;
            if (mConversionData == null) {
                mConversionData = new HashMap<>();
            }
        }
        // Listeners and services get the original map, while the stored copy has null replaced by
        // an empty map.
        if (mListener != null) {
            mListener.OnInstallConversionDataLoaded(theConversion);
        }
        for (GSService iter : this.GetServices()) {
            iter.OnConversionLoaded(theConversion);
        }

        GSLogger.d("With WithConversion: " + theConversion.size());
        JSONObject jsonConversion = new JSONObject(theConversion);
        GSLogger.d("JSON: " + jsonConversion);
        // The hash of the encoded JSON is compared with the one saved after the last successful
        // send, and a match skips the request. The hash is saved only in OnSuccess, so a failed
        // send is retried on the next call with the same data.
        String conversionEncoded = GSUtils.Encode(jsonConversion.toString());
        long hash = conversionEncoded.hashCode();
        if (hash == this.GetSettingLong(KEY_CONVERSION, -1)) {
            GSLogger.d("No need to send conversion - is the same as it was");
            return this;
        }
        // Parameters are appended to CONVERSION_URL with "&"; the encoded conversion goes in c.
        String url = AdsSettings.CONVERSION_URL + "&app=" + mProjectID +
                "&afid=" + mUser.GetAFID() +
                "&c=" + conversionEncoded;
        new GSHTTPHelper(url).MakeRequest(true, new GSHTTPListener() {
            @Override
            public void OnError(@NonNull String message) {
                GSLogger.d("Conversion save error: " + message);
            }

            @Override
            public void OnSuccess(@NonNull String message) {
                GSLogger.d("Conversion saved: " + message);
                SetSetting(KEY_CONVERSION, hash);
            }
        });

        return this;
    }

    /**
     * Stores an empty map and reports the error to the listener and services. A listener set later
     * through SetListener receives this empty map via OnInstallConversionDataLoaded.
     */
    public GSServices WithConversionFailed(@NonNull String theError) {

        synchronized (mConversionLock) {
            mConversionData = new HashMap<>();
        }
        if (mListener != null) {
            mListener.OnInstallConversionDataFailed(theError);
        }
        for (GSService iter : this.GetServices()) {
            iter.OnConversionFailed(theError);
        }
        return this;
    }

    public GSServices WithCountry(@NonNull String theCountry)
    {
        GSLogger.d("With country: " + theCountry);
        mUser.SetUserCountry(theCountry);
        for (GSService iter : this.GetServices()) {
            iter.SetUserCountry(theCountry);
        }
        return this;
    }

    public GSServices WithCustomProperty(@NonNull String theName, int theValue) {
        GSLogger.d("With custom property: " + theName + " / " + theValue);
        mUser.SetCustomProperty(theName, theValue);
        return this;
    }

    public GSServices WithDaysSinceInstall(int theDaysSinceInstall) {
        GSLogger.d("With days since install: " + theDaysSinceInstall);
        mUser.SetDaysSinceInstall(theDaysSinceInstall);
        for (GSService iter : this.GetServices()) {
            iter.SetDaysSinceInstall(theDaysSinceInstall);
        }
        return this;
    }

    public GSServices WithDaysSincePayment(int theDaysSincePayment) {
        GSLogger.d("With days since payment: " + theDaysSincePayment);
        mUser.SetDaysSincePayment(theDaysSincePayment);
        return this;
    }

    public GSServices WithIap(boolean theIap) {
        GSLogger.d("With iap: " + theIap);
        mUser.SetUserIap(theIap);
        for (GSService iter : this.GetServices()) {
            iter.SetUserIap(theIap);
        }
        return this;
    }

    /**
     * Sets the listener that OnSettingsUpdated, OnSettingsFailed and UpdateSettings reloads report
     * to.
     */
    public GSServices WithListener(@Nullable  GSSettingsListener theListener) {
        mSettingsListener = theListener;
        return this;
    }

    public GSServices WithOrganic(boolean theOrganic) {
        GSLogger.d("With organic: " + theOrganic);
        mUser.SetUserOrganic(theOrganic);
        for (GSService iter : this.GetServices()) {
            iter.SetUserOrganic(theOrganic);
        }
        return this;
    }

    public GSServices WithSender(StatsSender theSender) {
        GSLogger.d("With stats sender: " + theSender);
        GetStats().WithSender(theSender);
        return this;
    }

    /**
     * Organic only when the conversion string is exactly "ORGANIC". Any other value, including
     * lowercase, counts as non-organic.
     */
    public GSServices WithServerData(@NonNull String theCountry, @NonNull String theConversion)
    {
        GSLogger.d("Loaded server data, country: " + theCountry + " and conversion: " + theConversion);
        boolean organic = theConversion.equals("ORGANIC");
        mUser.SetServerData(theCountry, organic);
        return this;
    }

    public GSServices WithSessionNum(int theSessionNum) {
        GSLogger.d("With session: " + theSessionNum);
        mUser.SetSessionNum(theSessionNum);
        return this;
    }

    public GSServices WithSubscription(boolean theSubscription) {
        GSLogger.d("With subscription: " + theSubscription);
        mUser.SetSubscription(theSubscription);
        return this;
    }

    /**
     * Once the user ID is known, an ADVID that was held back for lack of a user ID is sent now.
     */
    public GSServices WithUser(@NonNull String theUserID)
    {
        GSLogger.d("With user: " + theUserID);
        mUser.SetUserID(theUserID);
        GetStats().SetUserID(theUserID);
        for (GSService iter : this.GetServices()) {
            iter.SetUserID(theUserID);
        }
        if (this.IsADVIDPending()) {
            this.setAdvidInternal(this.GetUser().GetADVID());
        }
        return this;
    }

    public GSServices WithUserLevel(int theUserLevel) {
        GSLogger.d("With level: " + theUserLevel);
        mUser.SetUserLevel(theUserLevel);
        return this;
    }

    /**
     * Always stores the ID on the user, but sends it only when a user ID exists and the hash
     * differs from the last saved one. WithUser and OnInternetAvailable come back through
     * IsADVIDPending to finish a held send. The hash is saved only after a successful request.
     */
    private GSServices setAdvidInternal(@NonNull String theADVID)
    {
        GSLogger.d("With ADVID internal: " + theADVID);
        mUser.SetADVID(theADVID);
        if (mUser.GetUserID() == null || mUser.GetUserID().isEmpty()) {
            GSLogger.d("Not sending advid now: no user id"); // will be performed later
            return this;
        }

        String advidEncoded = GSUtils.Encode(theADVID);
        long hash = advidEncoded.hashCode();
        if (hash == this.GetSettingLong(KEY_ADVID, -1)) {
            GSLogger.d("No need to send advid - is the same as it was");
            return this;
        }

        String url = AdsSettings.ADVID_URL + "&app=" + mProjectID +
                "&user_id=" + mUser.GetUserID() +
                "&advid=" + advidEncoded;
        new GSHTTPHelper(url).MakeRequest(true, new GSHTTPListener() {
            @Override
            public void OnError(@NonNull String message) {
                GSLogger.d("Advid save error: " + message);
            }

            @Override
            public void OnSuccess(@NonNull String message) {
                GSLogger.d("Advid saved: " + message);
                SetSetting(KEY_ADVID, hash);
            }
        });

        return this;
    }

    /**
     * Full form: reads a string from any preference file. Returns theDefault on failure, or when
     * the key is missing or holds another type.
     */
    @Nullable
    public String GetLocalSettingString(
            @Nullable String theFilename,
            @NonNull String theTag,
            @NonNull String theKey,
            @Nullable String theDefault) {
        String result = theDefault;
        try {
            SharedPreferences sharedPref = mContext.getApplicationContext().getSharedPreferences(
                    theFilename, Context.MODE_PRIVATE);
            result = sharedPref.getString(theKey, theDefault);
            GSLogger.d(theTag + ": GetLocalSettingString (" + theFilename + "): success: " + theKey + " = '" + result + "'");
        } catch (Exception ex) {
            GSLogger.d(theTag + ": GetLocalSettingString (" + theFilename + "): exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Checks whether the key exists in the named file. Also returns false when the file cannot be
     * opened, for example with a null context.
     */
    public boolean IsLocalSettingPresent(@Nullable String theFilename,
                                         @NonNull String theTag,
                                         @NonNull String theKey)
    {
        boolean result = false;
        try {
            SharedPreferences sharedPref = mContext.getApplicationContext().getSharedPreferences(
                    theFilename, Context.MODE_PRIVATE);
            result = sharedPref.contains(theKey);
        } catch (Exception ex) {
            GSLogger.w("IsSettingPresent '" + theKey + "' failed: " + ex.getMessage());
        }
        return result;
    }

    @NonNull

    public String LoadEncodedFile(@NonNull String theName, boolean isURLSafe)
    {
        String result = "";
        try {
            File file = getCacheFile(theName);
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line = "";
            String temp;
            while ((temp = br.readLine()) != null) {
                line += temp;
            }
            br.close();
            result = (isURLSafe ? GSUtils.DecodeURLSafe(line) : GSUtils.Decode(line));
        } catch (Exception e) {
            GSLogger.d("Failed to load encoded file: " + e.getMessage());
        }
        return result;
    }

    /**
     * Overwrites the cache file with the encoded text plus a line break, which readLine strips on
     * the way back.
     */
    public void SaveEncodedFile(@NonNull String theName, @NonNull String theData, boolean isURLSafe)
    {
        try {
            File file = getCacheFile(theName);
            PrintWriter out = new PrintWriter(new FileOutputStream(file, false));
            out.println(isURLSafe ? GSUtils.EncodeURLSafe( theData ) : GSUtils.Encode(theData));
            out.close();
        } catch (Exception e) {
            GSLogger.d("Failed to save encoded file: " + e.getMessage());
        }
    }

    /**
     * Long overload of SaveLocalSetting, with the same apply and failure rules.
     */
    public void SaveLocalSetting(@Nullable String theFilename, @NonNull String theTag,
                                        @NonNull String theKey, long theValue) {
        try {
            SharedPreferences sharedPref = mContext.getApplicationContext().
                    getSharedPreferences(theFilename, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(theKey, theValue);
            editor.apply();
            GSLogger.d(theTag + ": SaveLocalSetting (" + theFilename + "): success: " + theKey + " = " + theValue);
        } catch (Exception ex) {
            GSLogger.d(theTag + ": SaveLocalSetting (" + theFilename + "): exception: " + ex.getMessage());
        }
    }

    /**
     * The string and boolean overloads write to the common preference file, just as the long
     * overload does.
     */
    public void SetSetting(@NonNull String theKey, @NonNull String theValue)
    {
        try {
            SharedPreferences sharedPref = mContext.getSharedPreferences(
                    GSSettings.TRAF_FILENAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(theKey, theValue);
            editor.apply();
        } catch (Exception ex) {
            GSLogger.w("SetSetting '" + theKey + "' = '" + theValue + "' failed: " + ex.getMessage());
        }
    }

    public void SetSetting(@NonNull String theKey, boolean theValue)
    {
        try {
            SharedPreferences sharedPref = mContext.getSharedPreferences(
                    GSSettings.TRAF_FILENAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(theKey, theValue);
            editor.apply();
        } catch (Exception ex) {
            GSLogger.w("SetSetting '" + theKey + "' = '" + theValue + "' failed: " + ex.getMessage());
        }
    }

    /**
     * Stamps the prefix. When settings are not LOADED, it also queues the event for
     * OnSettingsUpdated and restarts a FAILED load. Either way, the event goes right away to
     * Stats.SendEvent and to every service's IncomingEvent; the queued entry is what later reaches
     * SendQueued.
     */
    private void routeEvent(@NonNull String thePrefix, @NonNull AdsEvent theEvent) {
        theEvent.SetPrefix(thePrefix);
        if (mState != SettingsState.SS_LOADED) {
            synchronized (mDelayedEvents) {
                GSLogger.d("Added delayed event to send later: " + theEvent.mEventName);
                mDelayedEvents.add(theEvent);
            }
            // A recorded event also triggers the retry TryToInit performs. Before Init the state
            // is WAITING, so this branch cannot reach the loader before it exists.
            if(mState == SettingsState.SS_FAILED) {
                mState = SettingsState.SS_LOADING;
                mSettingsLoader.Reload(false, null);
            }
        }
        Stats stats = this.GetStats();
        if (stats != null) {
            stats.SendEvent(theEvent);
        }
        for (GSService iter : this.GetServices()) {
            iter.IncomingEvent(theEvent);
        }
    }

    @Nullable
    private Method findInitMethod(@Nullable GSService theService)
    {
        Method method = null;
        if(theService != null)
        {
            for (Method iter : theService.getClass().getMethods()) {
                if (iter.getName().equals("Init")) {
                    method = iter;
                    break;
                }
            }
        }

        return method;
    }

    /**
     * Compares Class.toString output, which is "class " plus the binary name, so callers must pass
     * that full form.
     */
    private boolean hasServiceOfClass(@NonNull String theClassName)
    {
        boolean result = false;
        for (GSService iter : GetServices()) {
            iter.getClass().toString();
            if (iter.getClass().toString().compareTo(theClassName) == 0) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Goes through loadOrStoreInstallTimestamp, so the current time is stored again if the key was
     * removed after construction.
     */
    private long getInstallTimestamp() {
        return loadOrStoreInstallTimestamp();
    }

    /**
     * Returns the saved first-run epoch seconds. A stored 0 means nothing was saved yet, so the
     * current time is stored and returned.
     */
    private long loadOrStoreInstallTimestamp() {
        long installTimestamp = this.GetSettingLong(KEY_INSTALL_TIMESTAMP, 0);
        if (installTimestamp == 0) {
            installTimestamp = System.currentTimeMillis() / 1000;
            SetSetting(KEY_INSTALL_TIMESTAMP, installTimestamp);
        }
        return installTimestamp;
    }

    /**
     * Files sit directly in the app cache directory, with theFilename joined as a relative path.
     */
    private File getCacheFile(@NonNull String theFilename)
    {
        File dir = mContext.getCacheDir();
        return new File(dir.getAbsolutePath(), theFilename);
    }

    /**
     * theWarn separates the public GetPay, which logs when CreatePay was skipped, from internal
     * lifecycle calls that accept a null pay quietly.
     */
    private GSPay getPayOrWarn(boolean theWarn) {
        if(mPay == null && theWarn) {
            GSLogger.e("GSServices: GetPay: GSPay is null (have you forgot to call CreatePay()?)");
        }
        return mPay;
    }

    /**
     * Same reflective construction as createService, but for GSPay. An absent module class is
     * expected while CreatePay tries each one, so failure is logged at debug level, not as an
     * error.
     */
    private GSPay createNativePay(@NonNull String theClassName, @NonNull String theName) {
        GSPay result = null;
        GSLogger.d("GSServices: Trying to create native pay " + theName);

        try {
            Class<?> cls = Class.forName(theClassName);
            Constructor ctr = cls.getConstructor(GSServices.class);
            Object object = ctr.newInstance(this);
            if (object instanceof GSPay) {
                result = (GSPay) object;
            } else {
                GSLogger.e("GSServices: Can't create native pay " + theName + " - instance isn't a GSPay");
            }
        } catch (Exception ex) {
            GSLogger.d("GSServices: Can't create native pay " + theName + " by reflection, exception: " + ex.getMessage() + " (" + ex.toString() + ")");
        }

        if(result != null) {
            GSLogger.d("GSServices: native pay " + theName + " created!");
        }

        return result;
    }
}
