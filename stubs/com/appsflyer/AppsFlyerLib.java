/*
 * Stand-in for the AppsFlyer SDK (outside attribution service), serving the members of both the
 * older (trackEvent, startTracking...) and the newer API (init, start, logEvent...) that this
 * project calls. It records and prints what it is sent. When tracking starts it reports to the registered listener the
 * conversion data of the JSON file that -Dappsflyer.conversion names, or a failure without one;
 * a deep link reported to it is answered as an app-open attribution with the link's parameters.
 * No store answers here, so purchase validation always fails.
 */
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import standin.Recorder;

public class AppsFlyerLib {
    public static final String CONVERSION_FILE_PROPERTY = "appsflyer.conversion";

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private final Recorder sent = new Recorder("appsflyer");
    private AppsFlyerConversionListener conversionListener;
    private AppsFlyerInAppPurchaseValidatorListener validatorListener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /** What the SDK was sent, oldest first. */
    public List<String> getSent() {
        return sent.lines();
    }

    private void record(String line) {
        sent.record(line);
    }

    public void setAppId(String appId) {
        record("setAppId " + appId);
    }

    public void setGCMProjectNumber(Context context, String projectNumber) {
        record("setGCMProjectNumber " + projectNumber);
    }

    public void setDebugLog(boolean debug) {
        record("setDebugLog " + debug);
    }

    public void setCustomerUserId(String userId) {
        record("setCustomerUserId " + userId);
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    public void trackAppLaunch(Context context, String devKey) {
        record("trackAppLaunch " + devKey);
    }

    public void startTracking(Application application, String devKey) {
        record("startTracking " + devKey);
        reportConversion();
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> values) {
        record("trackEvent " + eventName + " " + new JSONObject(values));
    }

    /** The install's AppsFlyer id, made on first use and kept in the app's preferences. */
    public String getAppsFlyerUID(Context context) {
        android.content.SharedPreferences preferences = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new java.util.Random().nextLong());
            preferences.edit().putString("uid", uid).commit();
        }
        return uid;
    }

    public String getSdkVersion() {
        return "6.0.0-standin";
    }

    public void setCollectIMEI(boolean collect) {
        record("setCollectIMEI " + collect);
    }

    public void setMinTimeBetweenSessions(int seconds) {
        record("setMinTimeBetweenSessions " + seconds);
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        record("init " + devKey);
        conversionListener = listener;
    }

    public void start(Activity activity, String devKey) {
        record("start " + devKey);
        reportConversion();
    }

    public void logEvent(Context context, String eventName, Map<String, Object> values) {
        record("logEvent " + eventName + " " + new JSONObject(values));
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }

    /** No store answers here, so no purchase can be verified. */
    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                            String price, String currency, Map<String, String> additionalParameters) {
        record("validateAndLogInAppPurchase " + price + " " + currency);
        if (validatorListener != null) {
            validatorListener.onValidateInAppFailure("The purchase could not be verified with the store.");
        }
    }

    public void sendDeepLinkData(Activity activity) {
        setDeepLinkData(activity.getIntent());
    }

    public void setDeepLinkData(Intent intent) {
        Uri link = intent != null ? intent.getData() : null;
        record("deep link " + link);
        if (link == null || conversionListener == null) {
            return;
        }
        Map<String, String> attribution = new HashMap<>();
        attribution.put("link", link.toString());
        for (String name : link.getQueryParameterNames()) {
            attribution.put(name, link.getQueryParameter(name));
        }
        conversionListener.onAppOpenAttribution(attribution);
    }

    private void reportConversion() {
        if (conversionListener == null) {
            return;
        }
        String file = System.getProperty(CONVERSION_FILE_PROPERTY);
        if (file == null) {
            conversionListener.onConversionDataFail("No conversion data for this install.");
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            Map<String, Object> data = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, json.get(key));
            }
            conversionListener.onConversionDataSuccess(data);
        } catch (Exception e) {
            conversionListener.onConversionDataFail(e.toString());
        }
    }
}
