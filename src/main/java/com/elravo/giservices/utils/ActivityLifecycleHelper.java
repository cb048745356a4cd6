/*
 * Registers a connectivity receiver on resume and removes it on pause. A receiver is registered
 * only when none is held, so repeated resumes add nothing. Broadcasts are forwarded only when
 * GIServices reports a connection.
 */
package com.elravo.giservices.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.elravo.giservices.GIServices;

/**
 * While the activity is in front, tells GIServices each time the internet comes back.
 */
public class ActivityLifecycleHelper {
    private final GIServices services;
    private BroadcastReceiver receiver;

    public ActivityLifecycleHelper(GIServices services) {
        this.services = services;
    }

    public void onResume(Activity activity) {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Disconnect broadcasts also arrive here and are ignored.
                if (services.IsInternetConnected()) {
                    services.OnInternetAvailable();
                }
            }
        };
        // Registering on the application context matches the context used to unregister in
        // onPause.
        activity.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void onPause(Activity activity) {
        if (receiver == null) {
            return;
        }
        activity.getApplicationContext().unregisterReceiver(receiver);
        // Clearing the field lets the next onResume register again.
        receiver = null;
    }
}
