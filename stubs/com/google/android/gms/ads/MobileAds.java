/*
 * Stand-in for the Google Mobile Ads SDK (an ad service): its start, which ends at once with its own adapter ready.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MobileAds {
    static List<String> testDeviceIds = new ArrayList<>();
    private static InitializationStatus status;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        status = new InitializationStatus(Collections.singletonMap("com.google.android.gms.ads.MobileAds", new AdapterStatus()));
        listener.onInitializationComplete(status);
    }

    /** Null until initialize ran. */
    public static InitializationStatus getInitializationStatus() {
        return status;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        testDeviceIds = configuration.testDeviceIds;
    }

    public static String getVersion() {
        return "0.0.0-standin";
    }
}
