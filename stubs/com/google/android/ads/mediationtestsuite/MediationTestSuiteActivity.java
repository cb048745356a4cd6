/*
 * Stand-in for the Google Mobile Ads mediation test suite (an ad service): a plain screen that
 * lists the ad networks (adapters) that MobileAds started, and their states.
 */
package com.google.android.ads.mediationtestsuite;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.Map;

public class MediationTestSuiteActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder networks = new StringBuilder();
        InitializationStatus status = MobileAds.getInitializationStatus();
        if (status != null) {
            for (Map.Entry<String, AdapterStatus> adapter : status.getAdapterStatusMap().entrySet()) {
                networks.append(adapter.getKey()).append(": ").append(adapter.getValue().getInitializationState()).append('\n');
            }
        }
        TextView list = new TextView(this);
        list.setText(networks.length() > 0 ? networks : "No ad network started");
        setContentView(list);
    }
}
