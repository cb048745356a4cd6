/*
 * Acts as the process-wide hub that a host app builds from its Application and then publishes with
 * Init(Activity): the constructor prepares the user, stats, settings and AB-test objects, and Init
 * adds the activity, the connection and lifecycle monitors and the settings loader. Optional
 * feature modules and payment backends are loaded by class name through reflection. Each
 * registered GIService receives every lifecycle callback, user property and server notification,
 * and the notifications that arrive earlier are replayed to services created later. Settings move
 * from SS_WAITING to SS_LOADING to SS_LOADED or SS_FAILED, and events recorded before SS_LOADED
 * are queued and flushed once settings arrive. SharedPreferences and cache-file helpers back the
 * persistent state, and stored hashes keep conversion data and the advertising ID from being
 * re-sent unchanged.
 */
package com.elravo.giservices;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;

import android.app.AlertDialog;
import android.util.Pair;

import com.elravo.giservices.abtest.GIABTestManager;
import com.elravo.giservices.billing.GIPay;
import com.elravo.giservices.billing.GIPurchaseValidator;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.settings.GISettingsListener;
import com.elravo.giservices.settings.SettingsLoader;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.stats.Stats;
import com.elravo.giservices.stats.StatsSender;
import com.elravo.giservices.utils.ActivityLifecycleHelper;
import com.elravo.giservices.utils.ConnectionMonitor;
import com.elravo.giservices.utils.GIAdvertisingIDProvider;
import com.elravo.giservices.utils.GIAdvertisingIDProviderListener;
import com.elravo.giservices.utils.GIDownloadQueue;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GIHTTPListener;
import com.elravo.giservices.utils.GILogger;
import com.elravo.giservices.utils.GIUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Implements the advertising-ID listener so that results from the provider created in the
 * constructor reach OnInfoReceived and from there sendAdvertisingId.
 */
public class GIServices implements GIAdvertisingIDProviderListener {
  /**
   * Set only by Init and cleared by OnDestroy; the constructor and Init both refuse to run while
   * it is non-null, so a new object can be published only after the previous one was destroyed.
   */
  private static GIServices instance = null;

  // apk package version
  private String appVersionName;
  /**
   * Filled from PackageInfo in Init, and stays 0 when the package lookup throws.
   */
  private long appVersionCode;

  /**
   * Returns null before Init has finished and again after OnDestroy.
   */
  public static GIServices GetInstance(){
    return instance;
  }

  /**
   * Stays null until SetPurchaseValidator is called; the constructor does not create one.
   */
  private GIPurchaseValidator purchaseValidator;

  // monitor
  private ConnectionMonitor connectionMonitor = null;
  /**
   * Created in Init; OnPause and OnResume call it without a null check, so they need Init to have
   * run first.
   */
  private ActivityLifecycleHelper activityLifecycle;
  /**
   * Starts as the application context, is replaced in Init with the activity's application
   * context, and is set to null by OnDestroy; the preference helpers, LoadFile and the cache-file
   * methods all go through it.
   */
  private Context context;
  /**
   * Created in Init, so GetDownloadQueue returns null before that.
   */
  private GIDownloadQueue downloadQueue;

  // purchase
  private GIPay pay = null;
  public GIPurchaseValidator GetPurchaseValidator() { return purchaseValidator; }

  // advid provider
  private GIAdvertisingIDProvider advIdProvider = null;
  /**
   * Built in the constructor with this object registered as its listener, so advertising-ID
   * results can arrive before Init.
   */
  public GIAdvertisingIDProvider GetAdvertisingIDProvider() {
      return advIdProvider;
  }

  private Application application = null;
  /**
   * Set only by Init; dialogs, orientation and UI-thread notifications depend on it and fall back
   * to logging or a default while it is null.
   */
  private Activity activity = null;

  public Context GetContext() {return context;}
  public Activity GetActivity() {return activity;}
  public Application GetApplication() {return application;}

  // stats and dispatch events;
  public final String mEventPrefixCustom = "c";
  /**
   * Each of the three Record*Event methods stamps one of these prefixes on the event before it is
   * dispatched.
   */
  public final String mEventPrefixGame = "g";
  /**
   * Used for events that this class and its helpers raise themselves, such as the crash and
   * error-alert events.
   */
  public final String mEventPrefixInner = "a";
  public GISettings GetSettings() { return settings; }
  private GISettings settings;
  private Stats stats;
  public Stats GetStats() { return stats; }

  /**
   * Read from the AB test manager in Init and handed to SettingsLoader; SetLoadingEnabled can
   * change it afterwards.
   */
  private boolean loadingEnabled = false;

  // campaign naming
  private GIServicesListener listener = null;
  /**
   * Null until WithConversion runs, after which it is never null: it becomes the empty string when
   * neither campaign key is present in the map.
   */
  private String campaign = null;
  /**
   * Guards only conversionData; campaign and appOpenAttribution are read and written without it.
   */
  private final Object lock = new Object();

  // install conversion data to client
  private Map<String, String> conversionData = null;
  /**
   * Null until OnAppOpenAttribution, which replaces a null argument with an empty map; SetListener
   * replays it to a listener set later.
   */
  private Map<String, String> appOpenAttribution = null;

  private String projectId;
  public String GetProjectID() {return projectId;}

  // settings
  private GISettingsListener settingsListener;
  /**
   * Created in Init; TryToInit and UpdateSettings call it directly, so they assume Init has run.
   */
  private SettingsLoader settingsLoader;

  /**
   * Whole contents of the bundled asset read in the constructor, or the empty string when LoadFile
   * fails to open it.
   */
  private String sdkVersion;

  // timing
  private long lastPauseTime;

  // services;
  private List<GIService> services = new LinkedList<>();
  /**
   * Every OnIntegrationActive call is kept here so that configureService can replay it to services
   * created later; OnReconfigured empties it.
   */
  private List<Pair<String, JSONObject>> integrationActive = new LinkedList<>();
  /**
   * Kept for the same replay as integrationActive, but configureService hands these out only once
   * settings are loaded.
   */
  private List<String> prerollEnabled = new LinkedList<>();
  /**
   * Incoming incentive payloads kept for replay to late services, again only after settings have
   * loaded.
   */
  private List<JSONObject> insentiveEvents = new LinkedList<>();

  /**
   * Created first in the constructor because most later steps, including the ADVID and conversion
   * logic, read user fields.
   */
  private User user;
  public User GetUser() {return user;}
  /**
   * Plain holder written by SetLastNetwork and read by GetLastNetwork; nothing else in this class
   * uses it.
   */
  private String lastNetwork = "";

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to the type parameter is erased at runtime, so the original throwable leaves
    // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(...) so the
    // compiler treats that branch as ending.
    throw (T) thrown;
  }

  /**
   * The order of steps matters: context is set before LoadFile and loadInstallTimestamp read
   * assets and preferences, and delayedEvents, stats and settingsState exist before
   * checkCrashOnPreviousLaunch may record an event. That event is queued because the state is
   * SS_WAITING, and TryToInit does nothing outside SS_FAILED, so the settings loader, which is
   * still null here, is never touched.
   */
  public GIServices(Application theApplication, String theProjectId) {
    if(instance != null){
      GILogger.d("GISERVICES already inited");
      // Thrown unchecked, so the caller gets an Exception even though the constructor declares
      // none.
      throw sneakyThrow(new Exception("Already inited"));
    }
    GILogger.d("Creating GISERVICES");
    GILogger.mServices = this;
    application = theApplication;
    context = application.getApplicationContext();
    user = new User(this);
    delayedEvents = new LinkedList<>(); // used for delayed stats sending;
    projectId = theProjectId;
    settingsListener = null;
    advIdProvider = new GIAdvertisingIDProvider(this);
    advIdProvider.ListenerAdd(this);
    settings = new GISettings(this);
    stats = new Stats(this);
    purchaseValidator = null;
    // Read before Init, so the SDK version string is already present when Init logs it.
    sdkVersion = LoadFile("gigs/v.json");
    settingsState = SettingsState.SS_WAITING;
    abTestManager = new GIABTestManager(this);
    // Writes the current epoch seconds under install_timestamp when the key is missing, so the
    // stored value reflects the first construction on this device.
    loadInstallTimestamp();
    // Runs before Init, so a detected crash becomes an inner event that waits in delayedEvents
    // until settings load.
    checkCrashOnPreviousLaunch();

    user.UpdatePropertiesFromCache();
  }

  /**
   * Second phase of setup. It publishes the singleton, switches settingsState to SS_LOADING,
   * creates the connection monitor, lifecycle helper, download queue and settings loader, and
   * reads the app version. It must be called exactly once after the constructor.
   */
  public GIServices Init(Activity theActivity) {
    GILogger.d("Initing GISERVICES");
    if (instance != null) {
      GILogger.d("GISERVICES already inited");
      throw sneakyThrow(new Exception("Already inited"));
    }
    if (theActivity == null) {
      // With activity still null here, AlertError can only log and record the error_alert event;
      // no dialog is posted.
      AlertError("GIServices: Init: Trying to init services with null activity", "services_init_check_activity");
      throw sneakyThrow(new Exception("null activity passed"));
    }
    instance = this;
    activity = theActivity;
    // Replaces the context from the constructor; both are application contexts, so the preference
    // files read before and after Init are the same.
    context = theActivity.getApplicationContext();
    connectionMonitor = new ConnectionMonitor(theActivity.getApplicationContext(), this);
    activityLifecycle = new ActivityLifecycleHelper(this);
    // Read before SettingsLoader is built, because the loader receives the flag in its
    // constructor.
    loadingEnabled = abTestManager.GetABTestAllowSettingsLoading();
    downloadQueue = new GIDownloadQueue();
    // Set before SettingsLoader is constructed, so any SS_LOADED or SS_FAILED result the loader
    // reports from then on is not overwritten by this assignment.
    settingsState = SettingsState.SS_LOADING;
    settingsLoader = new SettingsLoader(this, projectId, loadingEnabled);
    lastPauseTime = 0;
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      appVersionName = packageInfo.versionName;
      appVersionCode = packageInfo.versionCode;
    } catch (Exception e) {
      // Keeps the failure message inside the version name so the log line below still shows why it
      // is missing.
      appVersionName = "cannot get (exception: " + e.getMessage() + ")";
      appVersionCode = 0;
    }
    GILogger.d("GISERVICES inited, app version name: " + appVersionName + ", app version code: " + appVersionCode
            + ", project ID: " + projectId + ", SDKVersion: " + GetSDKVersion());
    return this;
  }

  /**
   * Uses reflection so the module has no compile-time dependency on Firebase Crashlytics. When the
   * class is absent, Class.forName throws and the catch block only logs, leaving outValue false.
   * Otherwise it invokes the first public getInstance that also exposes
   * didCrashOnPreviousExecution and unboxes that method's Boolean result.
   */
  private void checkCrashOnPreviousLaunch()
  {
    boolean outValue = false;

    try
    {
      String className = "com.google.firebase.crashlytics.FirebaseCrashlytics";
      boolean success = false;
      Class<?> clz = Class.forName(className);
      Method[] crashlyticsClzMeths = clz.getMethods();
      for (Method meth : crashlyticsClzMeths)
      {
        if (meth.getName().equals("getInstance"))
        {
          // A static call with no arguments, hence the null receiver.
          Object crashlytics = meth.invoke(null);
          GILogger.d("GIServices: CheckCrashOnPreviousLaunch: crashlytics instance found");
          for (Method crashMeth : crashlytics.getClass().getMethods())
          {
            if (crashMeth.getName().equals("didCrashOnPreviousExecution"))
            {
              outValue = (Boolean)crashMeth.invoke(crashlytics);
              success = true;
              GILogger.d("GIServices: CheckCrashOnPreviousLaunch: result with reflected operations: " + outValue);
              break;
            }
          }
          // Stops scanning once a getInstance led to the crash query; otherwise the outer loop
          // goes on to further methods of the same name.
          if (success)
            break;
        }
      }
    }
    catch (Exception e)
    {
      GILogger.w("GIServices: CheckCrashOnPreviousLaunch: exception: " + e.getMessage());
    }
    if (outValue)
    {
      // Recorded as an inner event with prefix "a", so it is queued or sent like every other
      // event.
      RecordInnerEvent(new AdsEvent("crashed"));
    }
  }

  public static boolean GetLogging() {
    // Backed by a static flag in GISettings, so it is shared by every instance and readable before
    // construction.
    return GISettings.mDebugLogging;
  }

  public static void SetLogging(boolean l) {
    GILogger.d("SetLogging: " + GISettings.mDebugLogging + " -> " + l);

    // AlertError also reads this flag, so turning logging off suppresses its debug dialogs as
    // well.
    GISettings.mDebugLogging = l;
  }

  public static void SetDebugMirrorEvents(boolean b) {
    GILogger.d("SetDebugMirrorEvents: " + GISettings.mDebugMirrorEvents + " -> " + b);

    GISettings.mDebugMirrorEvents = b;
  }

  /**
   * Changes a static base URL for the whole process; RefreshURLs runs right after the assignment
   * so it sees the new base.
   */
  public static void SetServer(String url) {
    AdsSettings.BASE_URL = url;
    AdsSettings.RefreshURLs();
    GILogger.d("SetServer: base url: " + url);
  }

  /**
   * Only stores the fallback; unlike SetServer, it triggers no refresh.
   */
  public static void SetServerFallback(String url) {
    AdsSettings.FALLBACK_URL = url;
    GILogger.d("SetServer: fallback url: " + url);
  }

  /**
   * Maps a version tag to preset base URLs. Only "v7" and "v8" also set a fallback, so for "v4" to
   * "v6" any earlier fallback stays. An unknown tag changes nothing, and a null tag makes the
   * string switch throw, which the catch block logs.
   */
  public static void SetApiVersion(String theApi) {
    GILogger.d("SetApiVersion: theApi: " + theApi);

    try {
      switch (theApi) {
        case "v4":
          SetServer(AdsSettings.BASE_URL_V4);
          break;
        case "v5":
          SetServer(AdsSettings.BASE_URL_V5);
          break;
        case "v6":
          SetServer(AdsSettings.BASE_URL_V6);
          break;
        case "v7":
          SetServer(AdsSettings.BASE_URL_V7);
          SetServerFallback(AdsSettings.BASE_URL_V7_DIRECT);
          break;
        case "v8":
          SetServer(AdsSettings.BASE_URL_V8);
          SetServerFallback(AdsSettings.BASE_URL_V8_DIRECT);
          break;
        default:
          GILogger.w("SetApiVersion: unknown server, won't be settled, default version stays");
      }
    } catch (Exception e) {
      GILogger.e("SetApiVersion: failed with exception: " + e.getMessage());
    }
    GILogger.d("SetApiVersion: BASE_URL now: " + AdsSettings.BASE_URL);
  }

  public static void SetEventsDebugMode(int newEventsDebugMode) {
    // Stored as a static value with no validation, so any int is accepted.
    AdsSettings.EVENTS_DEBUG_MODE = newEventsDebugMode;
  }

  /**
   * Serializes with Java object serialization and then Base64-encodes the bytes. API 26 and later
   * use java.util.Base64 and older devices use android.util.Base64 with NO_WRAP; both produce
   * standard Base64 without line breaks, so a string made on either path decodes on the other. Any
   * failure, such as a non-serializable element, is rethrown unchecked.
   */
  public static String HashMapSerialize(Serializable theHashMap) {
    String theResult = "";
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(theHashMap);
      oos.close();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        theResult = java.util.Base64.getEncoder().encodeToString(bos.toByteArray());
      } else {
        theResult = android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.NO_WRAP);
      }
    }catch (Throwable e) {
      throw sneakyThrow(e);
    }
    return theResult;
  }

  /**
   * Reverses HashMapSerialize and returns the object as Object, so the caller must cast it.
   * Invalid Base64, a truncated stream or a class that is missing at runtime is rethrown
   * unchecked.
   */
  public static Object HashMapDeserialize(String theString) {
    Object result = null;
    try {
      // Placeholder only; one of the two branches below always replaces it.
      byte[] data = new byte[0];
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        data = Base64.getDecoder().decode(theString);
      } else {
        data = android.util.Base64.decode(theString, android.util.Base64.DEFAULT);
      }
      ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
      Object o = ois.readObject();
      result = o;
      ois.close();
    }catch (Throwable e) {
      throw sneakyThrow(e);
    }
    return result;
  }

  // managing services
  private void addService(GIService theService) {

    Class serviceClass;
    GILogger.d("GIServices: AddService: "+(theService != null ? theService.toString() : null));
    if(theService != null){
      synchronized (services) {
        serviceClass = theService.getClass();
        for(GIService service : services){
          Class cls = service.getClass();
          if(cls.equals(serviceClass)){
            GILogger.e("GIServices: AddService: service of type '"+cls.toString()+"' already exists");
            return;
          }
        }
        services.add(theService);
        GILogger.d("GIServices: AddService: success");
      }
    }
  }

  // create service from class name by reflection
  private GIService createService(String theName, String theHumanName) {
    GILogger.d("GIServices: Trying to create "+theHumanName);
    GIService service = null;
    try {
      if (settings.GetSettingInt(theName + "_disabled", 0) == 1) {
        GILogger.w("GIServices: service '" + theName + "' is disabled with server flag");
        return null;
      }
      Object obj = Class.forName(theName).getConstructor(GIServices.class).newInstance(this);
      if(obj instanceof GIService)
        service = (GIService)obj;
      else GILogger.e("GIServices: Can't create "+theHumanName+" - instance isn't a GI service");
    } catch (Exception e) {
      GILogger.e("GIServices: Can't create "+theHumanName+" by reflection: " + e.getMessage());
    }
    if(service != null)
      GILogger.d("GIServices: "+theHumanName+" created!");
    return service;
  }

  /**
   * Picks the first public method named Init in getMethods order; with several overloads that
   * order decides which one is used. Returns null for a null service or a class without Init.
   */
  private Method findInitMethod(GIService theService) {
    Method findMeth = null;
    if(theService != null)
    {
      for(Method meth : theService.getClass().getMethods()) {
        if (meth.getName().equals("Init")) {
          findMeth = meth;
          break;
        }
      }
    }
    return findMeth;
  }

  /**
   * Brings a newly created service up to date with notifications it missed: integrations always,
   * preroll and incentive payloads and the settings update only once settings are SS_LOADED.
   */
  private void configureService(GIService theService) {
    GILogger.d("GIServices: PostConfigureService: try service: "+theService.toString());
    // Integrations come before the settings count as loaded, so a service made in between gets
    // them too.
    synchronized (integrationActive) {
      for (Pair<String, JSONObject> pair : integrationActive) {
        theService.OnIntegrationActive(pair.first, pair.second);
      }
    }
    if(IsInited()) {
      GILogger.d("GIServices: PostConfigureService: already inited (settings loaded), so let's post configure");
      for (String name : prerollEnabled) {
        theService.OnPrerollEnabled(name);
      }
      for (JSONObject jsonObject : insentiveEvents) {
        theService.OnInsentive(jsonObject);
      }
      if (settingsState == SettingsState.SS_LOADED) {
        theService.OnSettingsUpdated();
      }
    }
  }

  private void notifyServiceCreated(GIService theService) {
    // Calls the listener without a null check; OnServiceActive, the only caller, checks it before
    // posting.
    listener.OnServiceCreated(theService);
  }

  /**
   * Invokes Init reflectively with theArgs, whose count and types must match that Init. The
   * service is replayed to and registered only after Init succeeds, so broadcasts never reach a
   * half-initialised service. If createService returned null, or Init throws, the exception is
   * logged and the service is not registered, yet the callers still return it.
   */
  private void runInits(GIService theService, String theHumanName, Object... theArgs) {
    Method initMeth = findInitMethod(theService);
    try {
      initMeth.invoke(theService, theArgs);
      configureService(theService);
      addService(theService);
    } catch (Exception e) {
      GILogger.e("GIServices: Can't init " + theHumanName + ": " + e.getMessage());
    }
  }

  /**
   * Reset to false by OnDestroy; CreatePay reads it to spot GIAds and Amazon pay running together.
   */
  private boolean adsInited = false;
  /**
   * A second call throws unchecked, and the flag is set before creation, so even a failed attempt
   * blocks a retry until OnDestroy. An active Amazon pay only triggers AlertError and does not
   * stop initialisation.
   */
  public GIService InitAds(Activity theActivity){
    if (adsInited) {
      throw sneakyThrow(new Exception("Ads already inited"));
    }
    if (IsPayActive("Amazon")) {
      String message = "GIServices: InitAds: trying to init Ads while they are closed for Amazon platform for now";
      AlertError(message, "services_check_ads_init_amazon");
    }
    adsInited = true;
    GIService service = createService("com.elravo.giads.GIAds", "GIAds");
    // GIAds' Init receives the activity and the project id, in that order.
    runInits(service, "GIAds", theActivity, projectId);
    return service;
  }

  public GIService InitNotifications(Activity theActivity) {
    GIService serv = createService("com.elravo.ginotifications.GINotifications", "GINotifications");
    // The notifications module's Init receives the application context, not the activity.
    runInits(serv, "GINotifications", theActivity.getApplicationContext());
    return serv;
  }

  /**
   * Duplicates runInits so that the log can add the cause: reflective invocation wraps Init's own
   * exception in InvocationTargetException, and getCause shows the original error.
   */
  public GIService InitTraf(String theProjectid, String theVersion) {
    GIService serv = createService("com.elravo.gitraf.GITraf", "GITraf");
    Method initMeth = findInitMethod(serv);
    try {
      initMeth.invoke(serv, theProjectid, theVersion);
      configureService(serv);
      addService(serv);
    } catch (Exception e) {
      GILogger.e("GIServices: Can't init GITraf: " + e.getMessage() + ", cause: "
              + (e.getCause() != null ? e.getCause().toString() : "null"));
    }
    return serv;
  }

  public GIService InitNoTraf(Application theApplication) {
    GIService serv = createService("com.elravo.ginotraf.GINoTraf", "GINoTraf");
    runInits(serv, "GINoTraf", theApplication);
    return serv;
  }

  /**
   * Only the JSON reaches the consent module's Init; theActivity is not passed on.
   */
  public GIService InitGIConsent(Activity theActivity, JSONObject theJson) {
    GIService serv = createService("com.elravo.giconsent.GIConsent", "GIConsent");
    runInits(serv, "GIConsent", theJson);
    return serv;
  }

  public GIService InitGIMagic(Activity theActivity) {
    GIService serv = createService("com.elravo.gimagic.GIMagic", "GIMagic");
    runInits(serv, "GIMagic", theActivity);
    return serv;
  }

  public GIService InitGameplay(Activity theActivity) {
    GIService serv = createService("com.elravo.gigameplay.GIGameplay", "GIGameplay");
    // Argument order here is project id first, then the activity, unlike InitAds.
    runInits(serv, "GIGameplay", projectId, theActivity);
    return serv;
  }

  public GIService InitWebview(Activity theActivity) {
    GIService serv = createService("com.elravo.giwebview.GIWebViewService", "GIWebView");
    runInits(serv, "GIWebView", theActivity);
    return serv;
  }

  /**
   * Follows the same inline pattern as InitTraf so the log shows the cause's message from the
   * wrapped exception.
   */
  public GIService InitD2D(String theApiKey, String theVersion) {
    GIService serv = createService("com.elravo.gid2d.GID2DService", "GID2DService");
    Method initMeth = findInitMethod(serv);
    try {
      initMeth.invoke(serv, theApiKey, theVersion);
      configureService(serv);
      addService(serv);
    } catch (Exception e) {
      GILogger.e("GIServices: Can't init GID2DService: "
              + (e.getCause() != null ? e.getCause().getMessage() : "null cause") + ", message: " + e.getMessage());
    }
    return serv;
  }

  // settings
  public void SetListener(GIServicesListener theListener) {
    listener = theListener;
    // data may already be loaded before the listener is set, so notify the new listener immediately
    if(campaign != null)
      listener.OnCampaignLoaded(campaign);
    Map<String, String> data;
    // Copies the reference under the lock and calls the listener outside it, so listener code
    // never runs while holding the lock.
    synchronized (lock) {
      data = conversionData;
    }
    if(data != null)
      listener.OnInstallConversionDataLoaded(data);
    if (appOpenAttribution != null)
      listener.OnAppOpenAttribution(appOpenAttribution);
  }

  public boolean GetServerOrganic() { return user.GetServerOrganic(); }
  public String GetServerCountry() { return user.GetServerCountry();}

  /**
   * Device epoch seconds corrected by the stored offset; for example, a device clock of 1000 with
   * a server time of 1030 gives an offset of 30, so a later device reading of 1100 returns 1130.
   */
  public long GetServerTime() {
    return (System.currentTimeMillis() / 1000L) + serverTimeDiff;
  }

  /**
   * Stores only the difference, so the server time keeps advancing with the device clock without a
   * further update.
   */
  public void SetServerTime(long newTime) {
    long curTime = System.currentTimeMillis() / 1000L;
    serverTimeDiff = newTime - curTime;
    GILogger.d("Got server time diff: " + serverTimeDiff + " " + serverTimeDiff + "/" + curTime);
  }

  public long GetServerTimeDiff() {
    return serverTimeDiff;
  }
  /**
   * Stays 0 until SetServerTime is called, so GetServerTime returns the device time until then.
   */
  protected long serverTimeDiff = 0;

  public void SetPurchaseValidator(GIPurchaseValidator thePurchaseValidator) {
    purchaseValidator = thePurchaseValidator;
  }



  /**
   * SS_WAITING from the constructor, SS_LOADING from Init and TryToInit, SS_LOADED from
   * OnSettingsUpdated and SS_FAILED from OnSettingsFailed.
   */
  enum SettingsState {
    SS_WAITING,
    SS_LOADED,
    SS_FAILED,
    SS_LOADING
  }
  private SettingsState settingsState;

  /**
   * True only for SS_LOADED; a load still in progress and a failed load both answer false, so
   * dispatchEvent queues events in either case.
   */
  public boolean IsInited() { return settingsState == SettingsState.SS_LOADED;}
  public boolean IsWaiting() { return settingsState == SettingsState.SS_WAITING;}

  // pay instance
  private GIPay createNativePay(String theName, String theHumanName) {
    GILogger.d("GIServices: Trying to create native pay "+theHumanName);
    GIPay ret = null;
    try {
      Object obj = Class.forName(theName).getConstructor(GIServices.class).newInstance(this);
      if(obj instanceof GIPay)
        ret = (GIPay)obj;
      else GILogger.e("GIServices: Can't create native pay "+theHumanName+" - instance isn't a GIPay");
    } catch (Exception e) {
      GILogger.d("GIServices: Can't create native pay "+theHumanName+" by reflection, exception: " + e.getMessage()+" ("+e.toString()+")");
    }
    if(ret != null) {
      GILogger.d("GIServices: native pay " + theHumanName + " created!");
    }
    return ret;
  }

  private GIPay getPayIfCreated(boolean theLogIfNotCreated) {
    if(pay == null && theLogIfNotCreated)
      GILogger.e("GIServices: GetPay: GIPay is null (have you forgot to call CreatePay()?)");
    return pay;
  }

  /**
   * False before CreatePay; otherwise a case-sensitive match on the backend's own name.
   */
  public boolean IsPayActive(String thePayName) {
      GIPay check_pay = getPayIfCreated(false);
      return check_pay != null && check_pay.GetName().equals(thePayName);
  }

  /**
   * The first backend class that loads wins, in the order Amazon, Samsung, Huawei, Google,
   * Facebook, so a build with several pay modules gets the earliest. A repeated call returns the
   * existing object but still runs OnSettingsUpdated and the Amazon check again.
   */
  public GIPay CreatePay() {
    if(pay != null) {
      GILogger.w("GIServices: CreatePay: GIPay is already created, will return it");
    } else {
      pay = createNativePay("com.elravo.gipayamazon.GIPayAmazon", "GIPayAmazon");
      if (pay == null)
        pay = createNativePay("com.elravo.gipaysamsung.GIPaySamsung", "GIPaySamsung");
      if (pay == null)
        pay = createNativePay("com.elravo.gipayhuawei.GIPayHuawei", "GIPayHuawei");
      if (pay == null)
        pay = createNativePay("com.elravo.gipaygoogle.GIPayGoogle", "GIPayGoogle");
      if (pay == null)
        pay = createNativePay("com.elravo.gipayfacebook.GIPayFacebook", "GIPayFacebook");
    }

    if(pay == null) {
      GILogger.e("GIServices: CreatePay: GIPay wasn't created (have you forgot to add native pay module in gradle?)");
    }
    else {
      pay.OnSettingsUpdated();
      // Covers the order in which pay comes second; InitAds covers the opposite order.
      if (pay.GetName().equals("Amazon") && adsInited) {
        String message = "GIServices: CreatePay: GIPay implementation created on Amazon platform while GIAds is also activated (shouldn't be)";
        AlertError(message, "services_check_ads_init_amazon");
      }
    }

    return pay;
  }

  public GIPay GetPay() { return getPayIfCreated(true); }

  // services
  public List<GIService> GetServices() {
    List<GIService> newServices = new LinkedList<>();
    synchronized (services) {
      Iterator<GIService> it = services.iterator();
      while (it.hasNext()) {
        GIService item = it.next();
        newServices.add(item);
      }
    }
    return newServices;
  }

  /**
   * Reads and writes the same TRAF_FILENAME preferences file; a missing or empty value gets a new
   * random UUID that is saved, so later calls return it.
   */
  public String CreateOrLoadDevID() {
    String result = GetLocalSettingString("devid", null);
    if(result == null || result.isEmpty()){
      result = UUID.randomUUID().toString();
      SetSetting("devid", result);
    }
    return result;
  }

  // connection
  public int GetConnectionState() {
    // Before Init the monitor is null, so the call throws and the method returns -1, the same
    // value as any other failure.
    try {
      return connectionMonitor.getConnectionState();
    } catch (Exception e) {
      GILogger.e("GIServices: GetConnectionState failed with exception: " + e.getMessage());
    }
    return -1;
  }

  // timings
  private long getInstallTimestamp() {
    // Goes through the loader, so it also stores the current time when the key is missing.
    return loadInstallTimestamp();
  }

  /**
   * Stored in epoch seconds, with 0 meaning not yet recorded.
   */
  private long loadInstallTimestamp() {
    long ret = GetSettingLong("install_timestamp", 0);
    if(ret == 0) {
      ret = System.currentTimeMillis() / 1000L;
      SetSetting("install_timestamp", ret);
    }
    return ret;
  }

  /**
   * Requires the clock to be strictly past install time and the age to be strictly below theMaxAge
   * seconds: install at 1000 with theMaxAge 600 gives true at 1500 and false at 1000, at 1600 or
   * whenever the clock has gone back below 1000.
   */
  public boolean IsFreshInstall(long theMaxAge) {
    long install_time = getInstallTimestamp();
    long cur_time = System.currentTimeMillis() / 1000L;
    return cur_time > install_time && cur_time - install_time < theMaxAge;
  }

  // app version
  public String GetAppVersionName() {
    return appVersionName;
  }
  /**
   * Returns the numeric version code from Init, not the name.
   */
  public long GetAppVersionNameCode() { return appVersionCode; }

  // set send delayed events;
  private List<AdsEvent> delayedEvents;
  // delayed events can be added and read from different threads
  public List<AdsEvent> GetDelayedEvents() {
    // Returns a copy made under the list's lock, so callers can iterate while other threads add
    // events.
    List<AdsEvent> result = null;
    synchronized(delayedEvents) {
      result = new LinkedList<>(delayedEvents);
    }
    return result;
  }

  /**
   * Reads from any named preferences file; theDeviceProvider only labels the log line. A value
   * stored under another type makes getLong throw, which the catch turns into theDefaultValue.
   */
  public long GetLocalSettingLong(String theFileName, String theDeviceProvider, String theSetting, long theDefaultValue) {
    long val = theDefaultValue;
    try {
      SharedPreferences settings = context.getApplicationContext()
              .getSharedPreferences(theFileName, Context.MODE_PRIVATE);
      val = settings.getLong(theSetting, theDefaultValue);
      GILogger.d(theDeviceProvider + ": GetLocalSettingLong (" + theFileName + "): success: " + theSetting + " = '" + val + "'");
    } catch (Exception e) {
      GILogger.d(theDeviceProvider + ": GetLocalSettingLong (" + theFileName + "): exception: " + e.getMessage());
    }
    return val;
  }

  /**
   * Short form that reads the TRAF_FILENAME file that SetSetting writes, so values written by
   * SetSetting(String, String) can be read back here.
   */
  public String GetLocalSettingString(String theSetting, String theDefaultValue) {
    return GetLocalSettingString(GISettings.TRAF_FILENAME, "default", theSetting, theDefaultValue);
  }

  public String GetLocalSettingString(String theFileName, String theDeviceProvider, String theSetting, String theDefaultValue) {
    String val = theDefaultValue;
    try {
      SharedPreferences settings = context.getApplicationContext()
              .getSharedPreferences(theFileName, Context.MODE_PRIVATE);
      val = settings.getString(theSetting, theDefaultValue);
      GILogger.d(theDeviceProvider + ": GetLocalSettingString (" + theFileName + "): success: " + theSetting + " = '" + val + "'");
    } catch (Exception e) {
      GILogger.d(theDeviceProvider + ": GetLocalSettingString (" + theFileName + "): exception: " + e.getMessage());
    }
    return val;
  }

  /**
   * apply() updates the in-memory preferences at once and writes to disk in the background, so a
   * read right after this call already sees the new value.
   */
  public void SaveLocalSetting(String theFileName, String theDeviceProvider, String theSetting, String theValue) {
    try {
      SharedPreferences settings = context.getApplicationContext()
              .getSharedPreferences(theFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(theSetting, theValue);
      editor.apply();
      GILogger.d(theDeviceProvider + ": SaveLocalSetting (" + theFileName + "): success: " + theSetting + " = " + theValue);
    } catch (Exception e) {
      GILogger.d(theDeviceProvider + ": SaveLocalSetting (" + theFileName + "): exception: " + e.getMessage());
    }
  }

  public void SaveLocalSetting(String theFileName, String theDeviceProvider, String theSetting, long theValue) {
    try {
      SharedPreferences settings = context.getApplicationContext()
              .getSharedPreferences(theFileName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putLong(theSetting, theValue);
      editor.apply();
      GILogger.d(theDeviceProvider + ": SaveLocalSetting (" + theFileName + "): success: " + theSetting + " = " + theValue);
    } catch (Exception e) {
      GILogger.d(theDeviceProvider + ": SaveLocalSetting (" + theFileName + "): exception: " + e.getMessage());
    }
  }

  /**
   * Returns true only when the key existed and its removal was queued; a missing key or an
   * exception returns false.
   */
  public boolean RemoveLocalSetting(String theFileName, String theDeviceProvider, String theSetting)
  {
    boolean ret_val = false;
    try {
      if (IsLocalSettingPresent(theFileName, theDeviceProvider, theSetting))
      {
        SharedPreferences settings = context.getApplicationContext()
            .getSharedPreferences(theFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(theSetting);
        editor.apply();
        ret_val = true;
        GILogger.d(theDeviceProvider + ": RemoveLocalSetting (" + theFileName + "): success: " + theSetting);
      }
      else
        GILogger.d(theDeviceProvider + ": RemoveLocalSetting (" + theFileName + "): key isn't present: " + theSetting);

    } catch (Exception e) {
      GILogger.d(theDeviceProvider + ": RemoveLocalSetting (" + theFileName + "): exception: " + e.getMessage());
    }
    return ret_val;
  }

  public boolean IsLocalSettingPresent(String theSetting) {
    return IsLocalSettingPresent(GISettings.TRAF_FILENAME, "default", theSetting);
  }

  /**
   * Reports false both for a missing key and when preferences cannot be opened, for example after
   * OnDestroy set context to null.
   */
  public boolean IsLocalSettingPresent(String theFileName, String theDeviceProvider, String theSetting) {
    boolean ret_val = false;
    try {
      SharedPreferences settings = context.getApplicationContext()
              .getSharedPreferences(theFileName, Context.MODE_PRIVATE);
      ret_val = settings.contains(theSetting);
    } catch (Exception e) {
      GILogger.w("IsSettingPresent '"+theSetting+"' failed: " + e.getMessage());
    }
    return ret_val;
  }

  /**
   * Always writes to GISettings.TRAF_FILENAME; failures, including a null context after OnDestroy,
   * are only logged.
   */
  public void SetSetting(String theSetting, String theValue) {
    try {
      SharedPreferences settings = context.getSharedPreferences(GISettings.TRAF_FILENAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(theSetting, theValue);
      editor.apply();
    } catch (Exception e) {
      GILogger.w("SetSetting '"+theSetting+"' = '"+theValue+"' failed: " + e.getMessage());
    }
  }

  public void SetSetting(String theSetting, boolean theValue){
    try {
      SharedPreferences settings = context.getSharedPreferences(GISettings.TRAF_FILENAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putBoolean(theSetting, theValue);
      editor.apply();
    } catch (Exception e) {
      GILogger.w("SetSetting '"+theSetting+"' = '"+theValue+"' failed: " + e.getMessage());
    }
  }

  /**
   * Used for epoch timestamps and the stored hashes; pairs with GetSettingLong, which reads the
   * same file.
   */
  public void SetSetting(String theSetting, long theValue){
    try {
      SharedPreferences settings = context.getSharedPreferences(GISettings.TRAF_FILENAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putLong(theSetting, theValue);
      editor.apply();
    } catch (Exception e) {
      GILogger.w("SetSetting '"+theSetting+"' = '"+theValue+"' failed: " + e.getMessage());
    }
  }

  public boolean GetSettingBoolean(String theSetting, boolean theDefaultVal) {
    try {
      SharedPreferences settings = context.getSharedPreferences(GISettings.TRAF_FILENAME, Context.MODE_PRIVATE);
      return settings.getBoolean(theSetting, theDefaultVal);
    } catch (Exception e) {
      GILogger.w("GetSettingBoolean '"+theSetting+"' (default '"+theDefaultVal+"') failed: " + e.getMessage());
    }
    return theDefaultVal;
  }

  /**
   * A key stored under another type makes getLong throw, which ends up returning theDefaultVal.
   */
  public long GetSettingLong(String theSetting, long theDefaultVal){
    try {
      SharedPreferences settings = context.getSharedPreferences(GISettings.TRAF_FILENAME, Context.MODE_PRIVATE);
      return settings.getLong(theSetting, theDefaultVal);
    } catch (Exception e) {
      GILogger.w("GetSettingLong '"+theSetting+"' (default '"+theDefaultVal+"') failed: " + e.getMessage());
    }
    return theDefaultVal;
  }

  /**
   * Returns the Configuration orientation constant, and 0, the undefined value, when no activity
   * is set.
   */
  public int GetOrientation() {
    if(activity != null)
      return activity.getResources().getConfiguration().orientation;
    return 0; // undefined;
  }

  /**
   * Three-way result: true or false from the UI mode, null when the service is unavailable or the
   * query throws.
   */
  public Boolean IsAndroidTV() {
    try{
      UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
      if(uiModeManager != null)
        return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }
    catch (Exception e) {
      GILogger.w("IsAndroidTV: exception: " + e.getMessage());
    }
    return null;
  }

  /**
   * Does nothing when the flag is unchanged; otherwise it updates the loader (null before Init)
   * and every registered service.
   */
  public void SetLoadingEnabled(boolean theFlag) {
    if(loadingEnabled == theFlag)
      return;
    loadingEnabled = theFlag;
    if(settingsLoader != null) {
      settingsLoader.setLoadingEnabled(theFlag);
    }
    List<GIService> srvcs = GetServices();
    for(GIService serv : srvcs) {
      serv.LoadingEnabled(theFlag);
    }
  }

  public void SetLastNetwork(String network) {
    GILogger.d("Last network: "+network);
    lastNetwork = network;
  }

  public String GetLastNetwork() { return lastNetwork; }

  /**
   * Setting this before Init matters because UpdateSettings and the settings result callbacks read
   * it; TryToInit's reload passes no listener.
   */
  public GIServices WithListener(GISettingsListener theListener) {
    settingsListener = theListener;
    return this;
  }

  public GIServices WithUserLevel(int theValue) {
    GILogger.d("With level: " + theValue);
    user.SetUserLevel(theValue);
    return this;
  }

  /**
   * Updates the user record first and then each registered service; services created later do not
   * get the value from here.
   */
  public GIServices WithIap(boolean theState) {
    GILogger.d("With iap: " + theState);
    user.SetUserIap(theState);
    List<GIService> srvcs = GetServices();
    for(GIService serv : srvcs) {
      serv.SetUserIap(theState);
    }
    return this;
  }

  public GIServices WithBigIap(boolean theState) {
    GILogger.d("With big iap: " + theState);
    user.SetBigIap(theState);
    return this;
  }

  public GIServices WithSubscription(boolean theState) {
    GILogger.d("With subscription: " + theState);
    user.SetSubscription(theState);
    return this;
  }

  public GIServices WithCustomProperty(String theName, int theValue) {
    GILogger.d("With custom property: " + theName + " / " + theValue);
    user.SetCustomProperty(theName, theValue);
    return this;
  }

  /**
   * Unlike WithDaysSincePayment, this value is also pushed to every registered service.
   */
  public GIServices WithDaysSinceInstall(int theValue) {
    GILogger.d("With days since install: " + theValue);
    user.SetDaysSinceInstall(theValue);
    List<GIService> srvcs = GetServices();
    for(GIService serv : srvcs) {
      serv.SetDaysSinceInstall(theValue);
    }
    return this;
  }

  public GIServices WithDaysSincePayment(int theValue) {
    GILogger.d("With days since payment: " + theValue);
    user.SetDaysSincePayment(theValue);
    return this;
  }

  public GIServices WithSessionNum(int theValue) {
    GILogger.d("With session: " + theValue);
    user.SetSessionNum(theValue);
    return this;
  }

  /**
   * Stats, the user record and every service get the id; the stored value also goes into the
   * conversion URL built in WithConversion.
   */
  public GIServices WithAFID(String theValue) {
    GILogger.d("With AFID: " + theValue);
    GetStats().SetAFID(theValue);
    user.SetAFID(theValue);
    List<GIService> srvcs = GetServices();
    for(GIService serv : srvcs) {
      serv.SetAFID(theValue);
    }
    return this;
  }

  /**
   * A known user id is what sendAdvertisingId requires, so an advertising id that arrived earlier
   * and is still pending is sent now.
   */
  public GIServices WithUser(String theValue) {
    GILogger.d("With user: " + theValue);
    user.SetUserID(theValue);
    GetStats().SetUserID(theValue);
    List<GIService> srvcs = GetServices();
    for(GIService serv : srvcs) {
      serv.SetUserID(theValue);
    }
    if (IsADVIDPending())
      sendAdvertisingId(user.GetADVID());
    return this;
  }

  public GIServices WithOrganic(boolean theValue) {
    GILogger.d("With organic: " + theValue);
    user.SetUserOrganic(theValue);
    List<GIService> srvcs = GetServices();
    for(GIService serv : srvcs) {
      serv.SetUserOrganic(theValue);
    }
    return this;
  }

  public GIServices WithCountry(String theValue) {
    GILogger.d("With country: " + theValue);
    user.SetUserCountry(theValue);
    List<GIService> srvcs = GetServices();
    for(GIService serv : srvcs) {
      serv.SetUserCountry(theValue);
    }
    return this;
  }

  public GIServices WithSender(StatsSender theSender) {
    GILogger.d("With stats sender: " + theSender);
    GetStats().WithSender(theSender);
    return this;
  }

  public GIServices WithServerData(String theCountry, String theOrganic) {
    GILogger.d("Loaded server data, country: " + theCountry + " and conversion: " + theOrganic);
    // Organic is true only for the exact, case-sensitive string "ORGANIC"; a null theOrganic
    // throws.
    user.SetServerData(theCountry, theOrganic.equals("ORGANIC"));
    return this;
  }

  /**
   * Takes the campaign from "campaign", then "fb_campaign_name", otherwise the empty string; the
   * try blocks absorb a null map. A null map is stored as an empty one. Listeners and services are
   * told, and then the encoded JSON is sent only when its hash differs from the saved
   * conversion_hash.
   */
  public GIServices WithConversion(Map<String, String> theConversion) {
    String campNam = null;
    try {
      campNam = theConversion.get("campaign");
    }catch (Exception e) {

    }
    if (campNam == null) {
      try {
        campNam = theConversion.get("fb_campaign_name");
      }catch (Exception e) {

      }
    }
    if (campNam == null) {
      campNam = "";
    }
    campaign = campNam;
    if (listener != null) {
      listener.OnCampaignLoaded(campNam);
    }
    // Swapping the local variable to the stored map means the empty-map replacement, not null,
    // reaches the listener and services below.
    synchronized (lock) {
      conversionData = theConversion;
      if (conversionData == null) {
        conversionData = new HashMap<>();
      }
      theConversion = conversionData;
    }
    if(listener != null)
      listener.OnInstallConversionDataLoaded(theConversion);
    List<GIService> srvcs = GetServices();
    for(GIService serv : srvcs) {
      serv.OnConversionLoaded(theConversion);
    }
    GILogger.d("With WithConversion: " + theConversion.size());
    JSONObject jsonObject = new JSONObject(theConversion);
    GILogger.d("JSON: " + jsonObject);

    String encoded = GIUtils.Encode(jsonObject.toString());
    // String hash widened to long so it can be compared with the long stored in preferences, where
    // -1 means nothing was sent yet.
    final long hash = (long)encoded.hashCode();
    final long oldHash = GetSettingLong("conversion_hash", -1);
    if(hash == oldHash) {
      GILogger.d("No need to send conversion - is the same as it was");
      return this;
    }

    String url = AdsSettings.CONVERSION_URL+"&app="+projectId+"&afid="+user.GetAFID()+"&c="+encoded;
    new GIHTTPHelper(url).MakeRequest(true, new GIHTTPListener() {
      @Override
      public void OnSuccess(String theDat) {
        GILogger.d("Conversion saved: "+theDat);
        // The hash is saved only on success, so a failed request is sent again on the next call
        // with the same data.
        SetSetting("conversion_hash", hash);
      }

      @Override
      public void OnError(String theDat) {
        GILogger.d("Conversion save error: "+theDat);
      }
    });

    return this;
  }

  /**
   * Stores an empty map, so GetConversionData stops returning null and a listener set later
   * receives that empty map through OnInstallConversionDataLoaded in SetListener.
   */
  public GIServices WithConversionFailed(String theError) {
    synchronized (lock) {
      conversionData = new HashMap<>();
    }
    if(listener != null)
      listener.OnInstallConversionDataFailed(theError);
    List<GIService> srvcs = GetServices();
    for(GIService serv : srvcs) {
      serv.OnConversionFailed(theError);
    }
    return this;
  }

  // monitor
  public boolean IsInternetConnected() {
    // False before Init because the monitor does not exist yet.
    return connectionMonitor != null && connectionMonitor.isConnected();
  }

  public void OnCreate() {
    GILogger.d("GIServices: OnCreate");
    stats.OnCreate();
  }

  /**
   * Services are paused first, then the lifecycle helper and stats, and the pause time in seconds
   * is kept for the session check in OnResume.
   */
  public void OnPause(Activity theActivity) {
    GILogger.d("GIServices: OnPause");
    List<GIService> servs = GetServices();
    for(GIService service : servs)
      service.OnPause(theActivity);
    activityLifecycle.onPause(theActivity);
    stats.OnPause();
    lastPauseTime = System.currentTimeMillis() / 1000L;
    GIPay pay = getPayIfCreated(false);
    if(pay != null)
      pay.OnPause();
    advIdProvider.OnPause();
  }

  /**
   * A gap longer than AdsSettings.NEW_SESSION_TIME seconds starts a new session and, unless the
   * server setting reload_settings is not 1, reloads settings. lastPauseTime is 0 after Init, so
   * the first resume sees the full epoch time as the gap.
   */
  public void OnResume(Activity theActivity) {
    GILogger.d("GIServices: OnResume");
    List<GIService> servs = GetServices();
    for(GIService service : servs)
      service.OnResume(theActivity);
    activityLifecycle.onResume(theActivity);
    stats.OnResume();
    long cur_time = System.currentTimeMillis() / 1000L;
    long diff = cur_time - lastPauseTime;
    if(diff > AdsSettings.NEW_SESSION_TIME){
      OnNewSession();
      if (settings.GetSettingInt("reload_settings", 1) == 1) {
        UpdateSettings();
      }
    }

    GIPay pay = getPayIfCreated(false);
    if (pay != null)
      pay.OnResume();

    advIdProvider.OnResume();

  }

  /**
   * TryToInit runs first, so a failed settings load is retried before services react to the new
   * session.
   */
  public void OnNewSession() {
    TryToInit();
    // make new session
    List<GIService> servs = GetServices();
    for(GIService service : servs)
      service.OnNewSession();
  }

  /**
   * The state is set to SS_LOADED first, so events raised from the callbacks below go straight to
   * stats instead of the queue. Queued events are then handed to SendQueued in arrival order and
   * the queue is cleared under its own lock. A non-zero server "time" setting updates the clock
   * offset.
   */
  public void OnSettingsUpdated() {
    settingsState = SettingsState.SS_LOADED;
    List<GIService> servs = GetServices();
    for(GIService service : servs)
      service.OnSettingsUpdated();

    GetStats().OnInit();
    GetStats().OnSettingsUpdated();
    // process delayed events
    synchronized(delayedEvents) {
      Iterator<AdsEvent> it = delayedEvents.iterator();
      while (it.hasNext()) {
        AdsEvent item = it.next();
        GetStats().SendQueued(item);
      }
      delayedEvents.clear();
    }

    if(settingsListener != null)
      settingsListener.OnSettingsUpdated();
    int serverTime = settings.GetSettingInt("time", 0);
    if (serverTime != 0)
      SetServerTime(serverTime);
    if (pay != null)
      pay.OnSettingsUpdated();
    abTestManager.OnSettingsUpdated();
  }

  /**
   * Entering SS_FAILED is what lets TryToInit retry on the next event, session or reconnect.
   */
  public void OnSettingsFailed(String theData) {
    settingsState = SettingsState.SS_FAILED;
    List<GIService> servs = GetServices();
    for(GIService service : servs)
      service.OnSettingsFailed(theData);
    if(settingsListener != null)
      settingsListener.OnSettingsFailed(theData);
  }

  public void OnUserUpdated() {
    List<GIService> servs = GetServices();
    for(GIService service : servs) {
      service.OnUserUpdated();
    }
  }

  /**
   * Services hear about connectivity before settings loading is retried, and a pending advertising
   * id is sent again.
   */
  public void OnInternetAvailable() {
    List<GIService> servs = GetServices();
    for(GIService service : servs)
      service.OnInternetAvailable();
    TryToInit();
    if (IsADVIDPending())
      sendAdvertisingId(user.GetADVID());
  }

  /**
   * Only the id "ONETRUST" creates something, a consent service, if one is not registered yet;
   * other ids are only logged. The listener is told on the UI thread through the activity.
   */
  public void OnServiceActive(String pId, JSONObject pData) {
    GIService newServ = null;

    if(pId.compareTo("ONETRUST") == 0) {
      // Class.toString prefixes "class " to the full name, which is why the string passed here
      // starts with it.
      if (!isServiceClassPresent("class com.elravo.giconsent.GIConsent")) {
        newServ = InitGIConsent(activity, pData);
      } else {
        GILogger.d("GIServices: OnServiceActive: for ID '" + pId + "', service is already presented, skip creation");
      }
    }

    GILogger.d("GIServices: OnServiceActive: for ID '" + pId + "' with data '" + pData.toString() + "' service created is: " + newServ);
    if (newServ != null && listener != null) {
      final GIService srvc = newServ;
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          notifyServiceCreated(srvc);
        }
      });
    }
  }

  /**
   * A null map becomes an empty one, so the listener and SetListener's replay always get a map.
   */
  public void OnAppOpenAttribution(Map<String, String> attribution) {
    appOpenAttribution = attribution;
    if (appOpenAttribution == null) {
      appOpenAttribution = new HashMap<>();
    }
    if (listener != null) {
      listener.OnAppOpenAttribution(appOpenAttribution);
    }
    GILogger.d("GIServices: OnAppOpenAttribution: size: "+appOpenAttribution.size());
  }

  /**
   * Each service call is wrapped separately so one failure does not keep the result from the rest;
   * pay is called last, outside any try.
   */
  public void OnActivityResult(int theRequestCode, int theResultCode, Intent theData) {
    List<GIService> services = GetServices();
    for (GIService service : services) {
      try {
        service.OnActivityResult(theRequestCode, theResultCode, theData);
      } catch (Exception ex) {
        GILogger.e("OnActivityResult failed: " + ex.getMessage());
      }
    }
    GIPay p = getPayIfCreated(false);
    if (p != null)
      p.OnActivityResult(theRequestCode, theResultCode, theData);
  }

  /**
   * Clears the service list, the ads flag and the singleton so a new object can be constructed and
   * inited. The replay lists and queued events are not cleared, and with context null the
   * preference helpers fall back to defaults or only log.
   */
  public void OnDestroy() {
    GILogger.d("GIServices: OnDestroy");
    GIPay pay = getPayIfCreated(false);
    if (pay != null)
      pay.OnDestroy();
    synchronized (services) {
      services.clear();
    }
    context = null;
    adsInited = false;
    instance = null;
  }

  /**
   * Sends the notification to current services, then keeps it for services created later.
   */
  public void OnPrerollEnabled(String pType) {
    List<GIService> servs = GetServices();
    for(GIService service : servs)
      service.OnPrerollEnabled(pType);
    prerollEnabled.add(pType);
  }

  public void OnInsentive(JSONObject theData) {
    List<GIService> servs = GetServices();
    for(GIService service : servs)
      service.OnInsentive(theData);
    insentiveEvents.add(theData);
  }

  /**
   * Empties the replay lists so that the notifications sent again afterwards are not replayed
   * twice to services created later; prerollEnabled and insentiveEvents are cleared without the
   * integrationActive lock.
   */
  public void OnReconfigured() {
    GILogger.d("GIServices: OnReconfigured");
    // clear data that services already got and now we are about to re-send
    integrationActive.clear();
    prerollEnabled.clear();
    insentiveEvents.clear();
  }

  /**
   * Only the AWS and Firebase sender ids do anything. For AWS the JSON must carry "app" and "key";
   * a missing field throws JSONException, which is rethrown unchecked.
   */
  public void OnAnalyticsActive(String pId, JSONObject pData) {
    try {
      if (pId.equals(Stats.SENDER_AWS)) {
        GetStats().ActivateAWSSender(context.getApplicationContext(), pData.getString("app"), pData.getString("key"), false);
      } else if (pId.equals(Stats.SENDER_FIREBASE)) {
        GetStats().ActivateFirebaseSender(false);
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public void OnIntegrationActive(String pId, JSONObject pData) {
    List<GIService> servs = GetServices();
    for(GIService service : servs)
      service.OnIntegrationActive(pId, pData);
    synchronized (integrationActive) {
      integrationActive.add(new Pair(pId, pData));
    }
  }

  /**
   * Not kept for replay, so services created later never see earlier bonuses.
   */
  public void OnIncomingBonus(String pBonusType, String pCount) {
    List<GIService> servs = GetServices();
    for(GIService service : servs)
      service.OnIncomingBonus(pBonusType, pCount);
  }

  public void UpdateLastPayTimestamp() {
    // Passes milliseconds, unlike the second-based timestamps elsewhere in this class.
    user.SaveLastPayTimestamp(System.currentTimeMillis());
  }

  // SDK VERSION
  public String GetSDKVersion() { return sdkVersion; }

  // load assets file
  public String LoadFile(String theFileName) {
    StringBuilder sb = new StringBuilder();

    BufferedReader br = null;
    try {
      br = new BufferedReader (new InputStreamReader(context.getAssets().open(theFileName)));

      String result = null;
      while((result = br.readLine()) != null){

        if(sb.length() != 0)
          sb.append("\n");
        sb.append(result);

      }
    } catch (Exception e) {
      GILogger.d("Failed to load file: " + e.getMessage());
      e.printStackTrace();
    } finally {
      if(br != null){
        try {
          br.close();
        } catch (Exception ignored){}
      }
    }
    return sb.toString();
  }

  // encoded files in the cache directory
  private File getCacheFile(String theFileName) {
    File cacheDir = context.getCacheDir();
    return new File(cacheDir.getAbsolutePath(), theFileName);
  }

  public String LoadEncodedFile(String theFileName) {
    return LoadEncodedFile(theFileName, false);
  }

  /**
   * Concatenates lines without separators, which removes the line break SaveEncodedFile's println
   * added, then decodes with the matching variant. A missing file or failed decode returns the
   * empty string.
   */
  public String LoadEncodedFile(String theFileName, boolean theURLSafe) {
    try {
      File file = getCacheFile(theFileName);
      BufferedReader br = new BufferedReader(new FileReader(file));
      String data = "";
      String line;
      while ((line = br.readLine()) != null) {
        data = data + line;
      }
      br.close();
      return theURLSafe ? GIUtils.DecodeURLSafe(data) : GIUtils.Decode(data);
    } catch (Exception e) {
      GILogger.d("Failed to load encoded file: " + e.getMessage());
      return "";
    }
  }

  public void SaveEncodedFile(String theFileName, String theData) {
    SaveEncodedFile(theFileName, theData, false);
  }

  /**
   * Overwrites any existing file; theURLSafe must match the flag used when loading, since the two
   * encodings are decoded by different methods.
   */
  public void SaveEncodedFile(String theFileName, String theData, boolean theURLSafe) {
    try {
      File file = getCacheFile(theFileName);
      PrintWriter writer = new PrintWriter(new FileOutputStream(file, false));
      writer.println(theURLSafe ? GIUtils.EncodeURLSafe(theData) : GIUtils.Encode(theData));
      writer.close();
    } catch (Exception e) {
      GILogger.d("Failed to save encoded file: " + e.getMessage());
    }
  }

  /**
   * Returns the stored map itself under the lock; null until WithConversion or
   * WithConversionFailed.
   */
  public Map<String, String> GetConversionData() {
    synchronized (lock) {
      return conversionData;
    }
  }

  /**
   * Compares against Class.toString, whose format is "class " followed by the full class name, so
   * callers must pass that form.
   */
  private boolean isServiceClassPresent(String className)
  {
    List<GIService> servs = GetServices();
    for (GIService service : servs)
    {
      Class cls = service.getClass();
      if (service.getClass().toString().compareTo(className) == 0)
        return true;
    }
    return false;
  }

  // internal service evets
  public void RecordInnerEvent(AdsEvent theEvent) {
    dispatchEvent(mEventPrefixInner, theEvent);
  }

  public void RecordGameEvent(AdsEvent theEvent) {
    dispatchEvent(mEventPrefixGame, theEvent);
  }

  public void RecordCustomEvent(AdsEvent theEvent) {
    dispatchEvent(mEventPrefixCustom, theEvent);
  }

  /**
   * Events dispatched before settings load are both queued and passed on right away to stats and
   * to every registered service; queuing also triggers a settings retry when the last load failed.
   */
  private void dispatchEvent(String thePrefix, AdsEvent theEvent) {
    theEvent.SetPrefix(thePrefix);
    if(IsInited() == false) {
      synchronized (delayedEvents) {
        GILogger.d("Added delayed event to send later: " + theEvent.mEventName);
        delayedEvents.add(theEvent);
      }
      TryToInit();
    }
    Stats stats = GetStats();
    if(stats != null)
      stats.SendEvent(theEvent);
    List<GIService> servs = GetServices();
    for(GIService service : servs)
      service.IncomingEvent(theEvent);
  }

  // retry loading settings if the previous attempt failed
  public void TryToInit() {
    if(settingsState == SettingsState.SS_FAILED) {
      settingsState = SettingsState.SS_LOADING;
      settingsLoader.loadSettings(false, null);
    }
  }

  /**
   * Forces a reload with the settings listener; it calls the loader directly, so it needs Init
   * first.
   */
  public void UpdateSettings() {
    GILogger.d("Update settings");
    settingsLoader.loadSettings(true, settingsListener);
  }

  // stats
    public boolean IsADVIDPending() {
        String adv_id = user.GetADVID();
        if (adv_id != null && !adv_id.isEmpty())
        {
            String enci = GIUtils.Encode(adv_id);
            final long hash = (long) enci.hashCode();
            final long oldHash = GetSettingLong("advid_hash", -1);
            return hash != oldHash;
        }
        return false;
    }

  public GIDownloadQueue GetDownloadQueue() { return downloadQueue; }

  /**
   * Only a successful lookup is sent; the LAT flag is logged and otherwise unused.
   */
  @Override
  public void OnInfoReceived(boolean success, boolean isLAT, String advertisingId)
  {
    GILogger.d("OnInfoReceived ADVID: result = " + success + ", LAT: " + isLAT + ", advertising ID = " + advertisingId);
    if (success) {
      sendAdvertisingId(advertisingId);
    }
  }

  /**
   * Stores the id in the user record first, so WithUser and OnInternetAvailable can send it later
   * when no user id exists yet. The request goes out only when its hash differs from advid_hash,
   * and that hash is saved only on success.
   */
  private GIServices sendAdvertisingId(String theAdvertisingId)
  {
    GILogger.d("With ADVID internal: " + theAdvertisingId);
    user.SetADVID(theAdvertisingId);
    if (user.GetUserID() == null || user.GetUserID().isEmpty())
    {
      GILogger.d("Not sending advid now: no user id");
      return this;
    }

    String encoded = GIUtils.Encode(theAdvertisingId);
    final long hash = (long)encoded.hashCode();
    final long oldHash = GetSettingLong("advid_hash", -1);
    if(hash == oldHash) {
      GILogger.d("No need to send advid - is the same as it was");
      return this;
    }

    String url = AdsSettings.ADVID_URL + "&app=" + projectId + "&user_id=" + user.GetUserID() + "&advid=" + encoded;
    new GIHTTPHelper(url).MakeRequest(true, new GIHTTPListener() {
      @Override
      public void OnSuccess(String theDat) {
        GILogger.d("Advid saved: "+theDat);
        SetSetting("advid_hash", hash);
      }

      @Override
      public void OnError(String theDat) {
        GILogger.d("Advid save error: "+theDat);
      }
    });

    return this;
  }

  /**
   * Builds the dialog on the calling thread, which AlertError arranges to be the UI thread; any
   * failure is logged instead of propagating.
   */
  private void showErrorDialog(String message) {
    try {
      final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
      alertDialogBuilder.setTitle("Error")
              .setMessage(message)
              .setCancelable(true)
              .show();
    } catch (Exception e) {
      GILogger.e("GIServices: AlertError: Cannot show alert dialog, exception: " + e.getMessage());

    }
  }

  /**
   * A dialog is posted only when debug logging is on, the server setting named by theControlFlag
   * is 1 (the default) and an activity exists. The error_alert event is always recorded;
   * dialog_show_called means the post was issued, not that the dialog appeared.
   */
  public void AlertError(final String theMessage, String theControlFlag) {
    GILogger.e(theMessage);
    boolean dialog_show_called = false;

    if (GISettings.mDebugLogging && GetSettings().GetSettingInt(theControlFlag, 1) == 1) {
      if (activity != null) {
        try {
          dialog_show_called = true;
          activity.runOnUiThread(() -> {
            showErrorDialog(theMessage);
          });

        } catch (Exception e) {
          GILogger.e("GIServices: AlertError: Cannot run ui thread to show alert dialog, exception: "+e.getMessage());
          dialog_show_called = false;
        }
      } else {
        GILogger.e("GIServices: AlertError: Cannot show alert dialog as mActivity is null, call GIServices.Init() earlier before initializing subsystem");
      }
    }

    AdsEvent event = new AdsEvent("error_alert")
            .With("error", theMessage)
            .With("flag", theControlFlag)
            .With("dialog_show_called", dialog_show_called);
    RecordInnerEvent(event);
  }

  // ab test
  private GIABTestManager abTestManager;
  public GIABTestManager GetABTestManager() { return abTestManager; }

}
