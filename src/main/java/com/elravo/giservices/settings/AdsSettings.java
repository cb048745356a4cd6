/*
 * Holds the SDK's ad and server settings as public static, non-final fields with built-in
 * defaults, which two paths can change at run time. When the class loads, the field initializers
 * build each endpoint URL by joining BASE_URL with a path and query. The static block then may
 * replace BASE_URL with the gi.server system property and call RefreshURLs so those URLs follow
 * it. LoadOverrides copies single values from a JSON object key by key, and passes a few on to
 * GIServices, AdsReason and GISettings. Changing BASE_URL alone does not move any built URL until
 * RefreshURLs runs, and RefreshURLs overwrites URL values that LoadOverrides set earlier.
 */
package com.elravo.giservices.settings;

import com.elravo.giservices.GIServices;
import com.elravo.giservices.utils.AdsOrientation;
import com.elravo.giservices.utils.AdsReason;
import com.elravo.giservices.utils.GILogger;

import org.json.JSONObject;

public class AdsSettings {
    /**
     * Each field below that is built as BASE_URL plus a suffix keeps the string BASE_URL held when
     * the class was initialized; it is not a live link to BASE_URL.
     */
    public static String BASE_URL = "https://gateway-v5.ads.example/v5/";
    public static String BASE_URL_V4 = "https://gateway-v4.ads.example/v4/";
    public static String BASE_URL_V5 = "https://gateway-v5.ads.example/v5/";
    public static String BASE_URL_V6 = "https://gateway-v6.ads.example/v6/";
    public static String BASE_URL_V7 = "https://api.ads.example/v7/";
    public static String BASE_URL_V7_DIRECT = "https://gateway-v7.ads.example/v7/";
    public static String BASE_URL_V8 = "https://api.ads.example/v8/";
    public static String BASE_URL_V8_DIRECT = "https://gateway-v8.ads.example/v8/";
    /**
     * Copies the string BASE_URL_V7_DIRECT holds at initialization, so later assignments to
     * BASE_URL_V7_DIRECT do not reach it; the gi.server block replaces it with the server string.
     */
    public static String FALLBACK_URL = BASE_URL_V7_DIRECT;

    /**
     * LoadOverrides sets this from the integer codes 0 to 3 under ALLOWED_ORIENTATION; any other
     * code leaves the current value unchanged.
     */
    public static AdsOrientation ALLOWED_ORIENTATION = AdsOrientation.All;
    /**
     * Like the other bid URLs, this ends with '&', so text appended to it is read as further query
     * parameters.
     */
    public static String FYBER_BID_URL = BASE_URL + "external?provider=fyber&store=gp&key=YOUR_API_KEY&";
    public static int PREPARE_MAX_WAIT = 5000;

    public static int PREPARE_ONE_WAIT = 100;
    public static int RETRY_TIMEOUT = 10000;
    public static int REWARDED_VIDEO_REQUEST_CODE = 4957;
    public static int WEBVIEW_REQUEST_CODE = 4958;

    /**
     * LoadOverrides has a key for GI_REQUEST_CODE but none for GI_REQUEST_CODE_PREROLL,
     * WEBVIEW_REQUEST_CODE or GI_BIDDER_TYPE, so those keep these defaults.
     */
    public static int GI_REQUEST_CODE = 43395;
    public static String GI_BIDDER_TYPE = "GI";
    public static int GI_REQUEST_CODE_PREROLL = 43396;
    public static int PREPARE_MAX_WAIT_GI = 7500;

    public static boolean CACHE_ZIPS = true;
    public static boolean USE_WINS = true;

    public static String GI_BID_URL = BASE_URL + "internal?key=YOUR_API_KEY&promo=1&store=gp&";
    public static String GI_VIDEO_URL = BASE_URL + "get_video?key=YOUR_API_KEY&p=gp&";

    public static int MAX_REQUESTS = 50;
    public static int REQUESTS_TIMEOUT = 50;

    /**
     * BIDDER_URL is not built from BASE_URL; only the gi.server block and the BIDDER_URL key in
     * LoadOverrides change it, and RefreshURLs leaves it alone.
     */
    public static int BIDDER_TIMEOUT = 2000;
    public static String BIDDER_URL = "https://an.facebook.com/placementbid.ortb";
    public static String BIDDER_REQ_ID = "GI";
    public static String BIDDER_SLOT_ID = "GISA";

    /**
     * Kept as an int, not a boolean; LoadOverrides stores whatever integer the settings carry.
     */
    public static int IS_TEST = 0;
    public static String TEST_DEVICE_ID = "";
    public static String TEST_DEVICE_ID_ADMOB = "";
    public static boolean TEST_ADMOB_BANNER = false;

    public static int EVENTS_DEBUG_MODE = 0;
    public static int EVENTS_ORIENTATION_MODE = 1;
    public static int EVENTS_ANDROID_TV_MODE = 1;

    /**
     * LoadOverrides can replace ADCOLONY_BID_URL but has no key for the Vungle, AdMob or Unity bid
     * URLs, so only RefreshURLs rewrites those three.
     */
    public static String ADCOLONY_BID_URL = BASE_URL + "external?provider=adcolony&store=gp&key=YOUR_API_KEY&";
    public static int PREPARE_MAX_WAIT_ADCOLONY = 7500;
    public static String VUNGLE_BID_URL = BASE_URL + "external?provider=vungle&store=gp&key=YOUR_API_KEY&";
    public static int PREPARE_MAX_WAIT_VUNGLE = 7500;
    public static String ADMOB_BID_URL = BASE_URL + "external?provider=admob&store=gp&admob=1&key=YOUR_API_KEY&";
    public static int PREPARE_MAX_WAIT_ADMOB = 7500;
    public static String UNITY_BID_URL = BASE_URL + "external?provider=unity&store=gp&key=YOUR_API_KEY&";
    public static int PREPARE_MAX_WAIT_UNITY = 7500;
    public static boolean SHOW_DEBUG_POPUP = false;
    public static int PREPARE_MAX_WAIT_POLLFISH = 7500;
    public static int POLLFISH_REWARDEDVIDEO_BID = 10;

    public static String SHARED_FILE = "giadssave";
    public static String GI_SETTINGS_URL = BASE_URL + "config?key=YOUR_API_KEY&";
    public static String CONVERSION_URL = BASE_URL + "conversion?key=YOUR_API_KEY&";
    public static String ADVID_URL = BASE_URL + "advid?key=YOUR_API_KEY&";
    public static String BONUS_URL = BASE_URL + "bonus?key=YOUR_API_KEY&";
    public static String CONFIRM_URL = BASE_URL + "impression?key=YOUR_API_KEY&";
    public static int CONFIRM_TIMEOUT = 10;
    public static int CONFIRM_INC = 2;
    public static int CONFIRM_MAX_QUEUE = 3;
    public static boolean USE_SERVER_CALLBACK = false;

    /**
     * These private path suffixes feed both the initializers here and RefreshURLs, so both build
     * VALIDATE_URL, MAGIC_URL and CONSENT_URL the same way.
     */
    private static String PURCHASE_PATH = "purchase";
    public static String VALIDATE_URL = BASE_URL + PURCHASE_PATH;

    private static String GET_TREAT_PATH = "get_treat";
    public static String MAGIC_URL = BASE_URL + GET_TREAT_PATH;

    private static String CONSENT_PATH = "consent";
    public static String CONSENT_URL = BASE_URL + CONSENT_PATH;

    /**
     * The cache times are written as products: 15*60 gives 900 and 72*60*60 below gives 259200, in
     * whatever unit the readers of these fields use.
     */
    public static long MAX_FAILED_TIME = 60;
    public static long MAX_CACHE_TIME = 15*60;
    public static long MAX_FB_CACHE_TIME = 10*60;
    public static boolean CACHE_ENABLED = true;

    /**
     * The interstitial cache values have no key in LoadOverrides and keep these defaults.
     */
    public static long MAX_INTER_FAILED_TIME = 60;
    public static long MAX_INTER_CACHE_TIME = 15*60;
    public static boolean CACHE_INTER_ENABLED = true;

    public static long MAX_GI_CACHE_TIME = 72*60*60;

    public static int FIRST_AUCTION_TIMEOUT = 15;
    /**
     * Declared long, but LoadOverrides reads it with getInt, so a value beyond the int range fails
     * and stops that call.
     */
    public static long NEW_SESSION_TIME = 5*60;
    public static int BID_NATIVE_FB = 199;
    public static int BID_NATIVE_ADMOB = 999;
    public static int BID_INTERSTITIAL_FB = 199;
    public static int BID_INTERSTITIAL_ADMOB = 999;
    public static int GI_TOTAL_MAX_SHOW = 3;
    public static boolean PREROLL_ENABLED = true;
    public static String GI_TIMER_PLACEMENT = "GI_TIMER";
    public static boolean GI_TIMER_USED = true;
    public static String DISABLE_FAILED_INTEGRATION = "";
    public static int ONE_ITEM_AUCTION = 1;
    public static int PAY_RETRY = 30;
    public static int PAY_INCREASE = 2;
    public static int PAY_MAX_RETRY = 360;
    public static int PAY_QUEUE_BLOCKED = 0;
    public static int GIPAY_PAY_RETRY = 1;
    public static String ADS_DEFAULT_INTERSTITIAL = "def";
    public static boolean ADS_NETWORK_WAIT = false;
    public static String BANNER_PROVIDER = "ADMOB-B";
    public static int BIG_SCREEN_DP = 960;

    /**
     * Final, so neither LoadOverrides nor RefreshURLs can change these reason texts or the banner
     * size names below.
     */
    public static final String FAIL_REASON_BATCH_FAILED = "Failed batch";
    public static final String FAIL_REASON_NON_200 = "Batch non-200";
    public static final String FAIL_REASON_DOWNLOAD_VIDEO = "Failed to download video";
    public static final String FAIL_REASON_DOWNLOAD_FINAL = "Failed to download final";
    public static final String FAIL_REASON_DISPLAYER_NOT_PREPARED = "Video is not prepared for displayer";
    public static final String FAIL_REASON_NOT_PREPARED = "Has bid but video not prepared";
    public static final String FAIL_REASON_TIMER_NOT_READY = "Timeout not passed";

    public static final String BANNER_SMART_BIG = "BANNER_SMART_BIG";
    public static final String BANNER_SMART_SMALL = "BANNER_SMART_SMALL";
    public static final String BANNER_BIG = "BANNER_BIG";
    public static final String BANNER_SMALL= "BANNER_SMALL";
    public static final String BANNER_RECTANGLE = "BANNER_RECTANGLE";

    /**
     * Defaults point at the size constants above. LoadOverrides stores any string given for these
     * keys without checking it against those five names.
     */
    public static String BANNER_SIZE_LANDSCAPE_SMALL = BANNER_SMALL;
    public static String BANNER_SIZE_LANDSCAPE_BIG = BANNER_BIG;
    public static String BANNER_SIZE_PORTRAIT_SMALL = BANNER_SMART_SMALL;
    public static String BANNER_SIZE_PORTRAIT_BIG = BANNER_SMART_BIG;

    /**
     * No key in LoadOverrides sets AWS_APP_ID or AWS_COGNITO_POOL_ID, so they stay empty unless
     * other code assigns them.
     */
    public static String AWS_APP_ID = "";
    public static String AWS_COGNITO_POOL_ID = "";
    public static int AWS_SENDER_PINPOINT = 1;
    public static int AWS_SENDER_KINESIS = 0;
    public static String AWS_SENDER_KINESIS_DATA_STREAM = "data-stream-pinpoint-test";
    public static int AWS_SERVER_TIME_UTC_ZONE = 0;

    /**
     * -Dgi.server=URL points every server URL, the Audience Network's bidder too, at another
     * server, such as a test one on this machine.
     */
    static {
        // Static blocks run in text order after the field initializers above, so every derived URL
        // already exists, built from the default BASE_URL.
        String server = System.getProperty("gi.server");
        if (server != null) {
            BASE_URL = server;
            FALLBACK_URL = server;
            // The suffix is appended with no separator, so a server value ending in '/' is needed.
            // For example, S/ gives S/placementbid.ortb.
            BIDDER_URL = server + "placementbid.ortb";
            // Without this call, the derived URLs would keep the default host, because they were
            // concatenated before BASE_URL changed.
            RefreshURLs();
        }
    }

    public static void LoadOverrides(JSONObject settings){
        // One try covers all keys, so the first value that fails to read stops the rest while
        // earlier assignments stay. A null settings object throws on the first has call and is
        // only logged.
        try{
            if (settings.has("FYBER_BID_URL")) FYBER_BID_URL = settings.getString("FYBER_BID_URL");
            if (settings.has("PREPARE_MAX_WAIT")) PREPARE_MAX_WAIT = settings.getInt("PREPARE_MAX_WAIT");
            if (settings.has("PREPARE_ONE_WAIT")) PREPARE_ONE_WAIT = settings.getInt("PREPARE_ONE_WAIT");
            if (settings.has("RETRY_TIMEOUT")) RETRY_TIMEOUT = settings.getInt("RETRY_TIMEOUT");
            if (settings.has("REWARDED_VIDEO_REQUEST_CODE")) REWARDED_VIDEO_REQUEST_CODE = settings.getInt("REWARDED_VIDEO_REQUEST_CODE");
            if (settings.has("GI_REQUEST_CODE")) GI_REQUEST_CODE = settings.getInt("GI_REQUEST_CODE");

            if (settings.has("CACHE_ZIPS")) CACHE_ZIPS = settings.getBoolean("CACHE_ZIPS");

            if (settings.has("GI_BID_URL")) GI_BID_URL = settings.getString("GI_BID_URL");

            if (settings.has("GI_VIDEO_URL")) GI_VIDEO_URL = settings.getString("GI_VIDEO_URL");

            if (settings.has("MAX_REQUESTS")) MAX_REQUESTS = settings.getInt("MAX_REQUESTS");
            if (settings.has("REQUESTS_TIMEOUT")) REQUESTS_TIMEOUT = settings.getInt("REQUESTS_TIMEOUT");

            if (settings.has("BIDDER_TIMEOUT")) BIDDER_TIMEOUT = settings.getInt("BIDDER_TIMEOUT");
            if (settings.has("BIDDER_URL")) BIDDER_URL = settings.getString("BIDDER_URL");
            if (settings.has("BIDDER_REQ_ID")) BIDDER_REQ_ID = settings.getString("BIDDER_REQ_ID");
            if (settings.has("BIDDER_SLOT_ID")) BIDDER_SLOT_ID = settings.getString("BIDDER_SLOT_ID");

            if (settings.has("IS_TEST")) IS_TEST = settings.getInt("IS_TEST");
            if (settings.has("TEST_DEVICE_ID")) TEST_DEVICE_ID = settings.getString("TEST_DEVICE_ID");
            // Any nonzero integer turns this on; compare CACHE_ENABLED below, where only exactly 1
            // counts, so 2 gives true here but false there.
            if (settings.has("TEST_ADMOB_BANNER")) TEST_ADMOB_BANNER = (settings.getInt("TEST_ADMOB_BANNER") != 0);

            if (settings.has("EVENTS_DEBUG_MODE")) EVENTS_DEBUG_MODE = settings.getInt("EVENTS_DEBUG_MODE");
            if (settings.has("EVENTS_ORIENTATION_MODE")) EVENTS_ORIENTATION_MODE = settings.getInt("EVENTS_ORIENTATION_MODE");
            if (settings.has("EVENTS_ANDROID_TV_MODE")) EVENTS_ANDROID_TV_MODE = settings.getInt("EVENTS_ANDROID_TV_MODE");

            // DEBUG_LOGGING is not stored in this class; its integer is turned into a flag and
            // passed straight to GIServices.SetLogging.
            if (settings.has("DEBUG_LOGGING")) GIServices.SetLogging(settings.getInt("DEBUG_LOGGING")!=0);

            if (settings.has("ADCOLONY_BID_URL")) ADCOLONY_BID_URL = settings.getString("ADCOLONY_BID_URL");
            if (settings.has("PREPARE_MAX_WAIT_ADCOLONY")) PREPARE_MAX_WAIT_ADCOLONY = settings.getInt("PREPARE_MAX_WAIT_ADCOLONY");
            if (settings.has("PREPARE_MAX_WAIT_GI")) PREPARE_MAX_WAIT_GI = settings.getInt("PREPARE_MAX_WAIT_GI");
            if (settings.has("PREPARE_MAX_WAIT_VUNGLE")) PREPARE_MAX_WAIT_VUNGLE = settings.getInt("PREPARE_MAX_WAIT_VUNGLE");

            if (settings.has("SHARED_FILE")) SHARED_FILE = settings.getString("SHARED_FILE");
            // The auction timeout is written into AdsReason, not into a field of this class.
            if (settings.has("GI_AUCTION_TIMEOUT")) AdsReason.GI_AUCTION_TIMEOUT = settings.getInt("GI_AUCTION_TIMEOUT");

            // Each of the four ifs tests one code, so 0 to 3 select All, Portrait, Landscape and
            // Rotate, and for example 5 changes nothing.
            if (settings.has("ALLOWED_ORIENTATION")){
                int allowed = settings.getInt("ALLOWED_ORIENTATION");
                if (allowed == 0) ALLOWED_ORIENTATION = AdsOrientation.All;
                if (allowed == 1) ALLOWED_ORIENTATION = AdsOrientation.Portrait;
                if (allowed == 2) ALLOWED_ORIENTATION = AdsOrientation.Landscape;
                if (allowed == 3) ALLOWED_ORIENTATION = AdsOrientation.Rotate;
            }

            // Long values are read with getLong to match the declared types of the time fields.
            if (settings.has("MAX_FAILED_TIME")) MAX_FAILED_TIME = settings.getLong("MAX_FAILED_TIME");
            if (settings.has("MAX_CACHE_TIME")) MAX_CACHE_TIME = settings.getLong("MAX_CACHE_TIME");
            if (settings.has("MAX_FB_CACHE_TIME")) MAX_FB_CACHE_TIME = settings.getLong("MAX_FB_CACHE_TIME");
            if (settings.has("CACHE_ENABLED")) CACHE_ENABLED = settings.getInt("CACHE_ENABLED") == 1;
            if (settings.has("MAX_GI_CACHE_TIME")) MAX_GI_CACHE_TIME = settings.getLong("MAX_GI_CACHE_TIME");
            if (settings.has("FIRST_AUCTION_TIMEOUT")) FIRST_AUCTION_TIMEOUT = settings.getInt("FIRST_AUCTION_TIMEOUT");

            // getInt returns an int that is widened to long on assignment.
            if (settings.has("NEW_SESSION_TIME")) NEW_SESSION_TIME = settings.getInt("NEW_SESSION_TIME");

            if (settings.has("GI_TOTAL_MAX_SHOW")) GI_TOTAL_MAX_SHOW = settings.getInt("GI_TOTAL_MAX_SHOW");

            if (settings.has("DISABLE_FAILED_INTEGRATION")) DISABLE_FAILED_INTEGRATION = settings.getString("DISABLE_FAILED_INTEGRATION");

            // These two keys are read as JSON booleans, unlike USE_SERVER_CALLBACK, USE_WINS and
            // ADS_NETWORK_WAIT, which are integers compared with 1, so the type sent must match
            // each key.
            if (settings.has("PREROLL_ENABLED")) PREROLL_ENABLED = settings.getBoolean("PREROLL_ENABLED");
            if (settings.has("GI_TIMER_USED")) GI_TIMER_USED = settings.getBoolean("GI_TIMER_USED");

            if (settings.has("USE_SERVER_CALLBACK")) USE_SERVER_CALLBACK = settings.getInt("USE_SERVER_CALLBACK")==1;
            if (settings.has("CONFIRM_URL")) CONFIRM_URL = settings.getString("CONFIRM_URL");
            if (settings.has("CONFIRM_TIMEOUT")) CONFIRM_TIMEOUT = settings.getInt("CONFIRM_TIMEOUT");
            if (settings.has("CONFIRM_INC")) CONFIRM_INC = settings.getInt("CONFIRM_INC");
            if (settings.has("CONFIRM_MAX_QUEUE")) CONFIRM_MAX_QUEUE = settings.getInt("CONFIRM_MAX_QUEUE");

            if (settings.has("USE_WINS")) USE_WINS = settings.getInt("USE_WINS")==1;

            if (settings.has("BID_NATIVE_FB")) BID_NATIVE_FB = settings.getInt("BID_NATIVE_FB");
            if (settings.has("BID_NATIVE_ADMOB")) BID_NATIVE_ADMOB = settings.getInt("BID_NATIVE_ADMOB");
            if (settings.has("BID_INTERSTITIAL_FB")) BID_INTERSTITIAL_FB = settings.getInt("BID_INTERSTITIAL_FB");
            if (settings.has("BID_INTERSTITIAL_ADMOB")) BID_INTERSTITIAL_ADMOB = settings.getInt("BID_INTERSTITIAL_ADMOB");

            if (settings.has("POLLFISH_REWARDEDVIDEO_BID")) POLLFISH_REWARDEDVIDEO_BID = settings.getInt("POLLFISH_REWARDEDVIDEO_BID");

            // This key stores nothing. It only reports an error, through GIServices when an
            // instance exists, otherwise through the logger.
            if (settings.has("BID_INTERSTITIAL_MOPUB")){
                if (GIServices.GetInstance() != null) {
                    GIServices.GetInstance().AlertError("AdsSettingsLoader: attempt use deprecated Mopub setting, please switch off in settings", "settings_loader_mopub");
                }
                else{
                    GILogger.e("AdsSettings::LoadOverrides: attempt use deprecated Mopub setting, please switch off in settings");
                }
            }

            // LOAD_COUNTRY also stores nothing; its presence only produces a warning.
            if (settings.has("LOAD_COUNTRY")){
                GILogger.w("AdsSettingsLoader: LoadOverrides: LOAD_COUNTRY is passed from the server, but it is deprecated");
            }

            if (settings.has("ONE_ITEM_AUCTION")) ONE_ITEM_AUCTION = settings.getInt("ONE_ITEM_AUCTION");
            // Forwards REMOTE_CONFIG_CACHE into GISettings rather than into this class.
            if (settings.has("REMOTE_CONFIG_CACHE")) GISettings.REMOTE_CONFIG_CACHE = settings.getInt("REMOTE_CONFIG_CACHE");

            // The PAY_ values are copied as given, with no range check, so zero or negative
            // numbers pass through to whatever reads them.
            if (settings.has("PAY_RETRY")) PAY_RETRY = settings.getInt("PAY_RETRY");
            if (settings.has("PAY_INCREASE")) PAY_INCREASE = settings.getInt("PAY_INCREASE");
            if (settings.has("PAY_MAX_RETRY")) PAY_MAX_RETRY = settings.getInt("PAY_MAX_RETRY");
            if (settings.has("PAY_QUEUE_BLOCKED")) PAY_QUEUE_BLOCKED = settings.getInt("PAY_QUEUE_BLOCKED");
            if (settings.has("GIPAY_PAY_RETRY")) GIPAY_PAY_RETRY = settings.getInt("GIPAY_PAY_RETRY");

            if (settings.has("ADS_NETWORK_WAIT")) ADS_NETWORK_WAIT = settings.getInt("ADS_NETWORK_WAIT")==1;

            if (settings.has("BANNER_PROVIDER")) BANNER_PROVIDER = settings.getString("BANNER_PROVIDER");

            if (settings.has("BIG_SCREEN_DP")) BIG_SCREEN_DP = settings.getInt("BIG_SCREEN_DP");
            if (settings.has("BANNER_SIZE_LANDSCAPE_SMALL")) BANNER_SIZE_LANDSCAPE_SMALL = settings.getString("BANNER_SIZE_LANDSCAPE_SMALL");
            if (settings.has("BANNER_SIZE_LANDSCAPE_BIG")) BANNER_SIZE_LANDSCAPE_BIG = settings.getString("BANNER_SIZE_LANDSCAPE_BIG");
            if (settings.has("BANNER_SIZE_PORTRAIT_SMALL")) BANNER_SIZE_PORTRAIT_SMALL = settings.getString("BANNER_SIZE_PORTRAIT_SMALL");
            if (settings.has("BANNER_SIZE_PORTRAIT_BIG")) BANNER_SIZE_PORTRAIT_BIG = settings.getString("BANNER_SIZE_PORTRAIT_BIG");

            if (settings.has("AWS_SENDER_PINPOINT")) AWS_SENDER_PINPOINT = settings.getInt("AWS_SENDER_PINPOINT");
            if (settings.has("AWS_SENDER_KINESIS")) AWS_SENDER_KINESIS = settings.getInt("AWS_SENDER_KINESIS");
            if (settings.has("AWS_SENDER_KINESIS_DATA_STREAM")) AWS_SENDER_KINESIS_DATA_STREAM = settings.getString("AWS_SENDER_KINESIS_DATA_STREAM");
            if (settings.has("AWS_SERVER_TIME_UTC_ZONE")) AWS_SERVER_TIME_UTC_ZONE = settings.getInt("AWS_SERVER_TIME_UTC_ZONE");
        }
        catch (Exception ex){
            // The exception is logged and not rethrown, so the caller gets no signal that some
            // keys were skipped.
            GILogger.e("AdsSettings::LoadOverrides: exception during parsing: "+ex.getMessage());
        }
    }

    /**
     * Rebuilds each BASE_URL-derived URL from the value BASE_URL holds at call time. Call it after
     * any change to BASE_URL, as the static block does. Values set earlier by LoadOverrides for
     * Fyber, GI bid, GI video, AdColony and the confirm URL are overwritten.
     */
    public static void RefreshURLs(){
        FYBER_BID_URL = BASE_URL + "external?provider=fyber&store=gp&key=YOUR_API_KEY&";
        // Rebuilds these strings with their own query text rather than copying the initializer
        // strings.
        GI_BID_URL = BASE_URL + "internal?key=YOUR_API_KEY&store=gp&promo=1&";
        GI_VIDEO_URL = BASE_URL + "get_video?key=YOUR_API_KEY&";
        ADCOLONY_BID_URL = BASE_URL + "external?provider=adcolony&store=gp&key=YOUR_API_KEY&";
        VUNGLE_BID_URL = BASE_URL + "external?provider=vungle&store=gp&key=YOUR_API_KEY&";
        ADMOB_BID_URL = BASE_URL + "external?provider=admob&store=gp&admob=1&key=YOUR_API_KEY&";
        UNITY_BID_URL = BASE_URL + "external?provider=unity&store=gp&key=YOUR_API_KEY&";
        GI_SETTINGS_URL = BASE_URL + "config?key=YOUR_API_KEY&";
        CONVERSION_URL = BASE_URL + "conversion?key=YOUR_API_KEY&";
        ADVID_URL = BASE_URL + "advid?key=YOUR_API_KEY&";
        BONUS_URL = BASE_URL + "bonus?key=YOUR_API_KEY&";
        CONFIRM_URL = BASE_URL + "impression?key=YOUR_API_KEY&";
        // Uses the same private path suffixes as the initializers, so these three differ from the
        // defaults only through BASE_URL.
        VALIDATE_URL = BASE_URL + PURCHASE_PATH;
        MAGIC_URL = BASE_URL + GET_TREAT_PATH;
        CONSENT_URL = BASE_URL + CONSENT_PATH;
    }
}
