package com.elravo.giservices.utils;

import android.util.Log;

import com.elravo.giservices.GIServices;
import com.elravo.giservices.settings.GISettings;

/**
 * Log of the GI services; debug lines only while debug logging is on.
 */
public class GILogger {
    private static final String TAG = "GIServices";

    public static GIServices mServices;

    public static void d(String message) {
        if (GISettings.mDebugLogging) {
            Log.d(TAG, message);
        }
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
