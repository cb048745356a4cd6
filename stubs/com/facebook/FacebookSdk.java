/*
 * Stand-in for the Facebook SDK's set-up class (a sign-in service): the members this project calls.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;

public final class FacebookSdk {
    private static final String VERSION = "1.0.0-standin";

    private static Context applicationContext;
    private static String applicationId;

    /** Reads the app id from the manifest's com.facebook.sdk.ApplicationId, as the SDK does. */
    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        try {
            android.os.Bundle metaData = applicationContext.getPackageManager()
                    .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            applicationId = metaData != null ? metaData.getString("com.facebook.sdk.ApplicationId") : null;
        } catch (PackageManager.NameNotFoundException e) {
            applicationId = null;
        }
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    public static synchronized String getApplicationId() {
        return applicationId;
    }

    public static String getSdkVersion() {
        return VERSION;
    }

    /** The stand-in does not log, so the logging settings change nothing. */
    public static void setIsDebugEnabled(boolean enabled) {
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }

    /** The stand-in collects no advertiser id, so the switch changes nothing. */
    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
    }
}
