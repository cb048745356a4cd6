/*
 * Runs intents for a result through ProxyActivity, so callers receive results by callback. Each
 * launch gets a new numeric request ID, and its handler is stored under that ID. A broadcast
 * receiver registered on the host activity catches the proxy's CallbackAction broadcast, then
 * removes and runs the matching handler. The host activity is held only through a weak reference.
 */
package com.elravo.gobandroid.plugins.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class ProxyActivityRunner implements IActivityRunner {

    private static final String TAG = "GobPlugins";

    /**
     * The counter is static and shared by every runner, so IDs keep increasing across instances;
     * for example, after three launches the next gets 4.
     */
    private static int _lastRequestId;

    private final WeakReference<Activity> _hostActivityRef;

    private final HashMap<Integer, ICompletionHandler> _completionHandlersById;

    public ProxyActivityRunner(Activity hostActivity) {

        _hostActivityRef = new WeakReference<Activity>(hostActivity);
        _completionHandlersById = new HashMap<>();

        hostActivity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The action is checked again, ignoring case, on top of the IntentFilter.
                if (ProxyActivity.CallbackAction.equalsIgnoreCase(intent.getAction())) {

                    handleCallback(intent);
                }
            }
        }, new IntentFilter(ProxyActivity.CallbackAction));
    }

    @Override
    public void startActivityForResult(Intent intent, ICompletionHandler completionHandler) {

        Activity hostActivity = _hostActivityRef.get();

        // If the host has been collected, nothing starts and completionHandler is never called.
        if (hostActivity == null) {
            Log.e(TAG, "Host activity not found");
            return;
        }

        int requestId = _lastRequestId + 1;
        _lastRequestId = requestId;

        // A null handler still uses up an ID; its result broadcast is dropped later because no
        // handler is found.
        if (completionHandler != null) {
            _completionHandlersById.put(requestId, completionHandler);
        }

        Intent proxyIntent = new Intent(hostActivity, ProxyActivity.class);
        proxyIntent.putExtra(ProxyActivity.RequestIdExtrasKey, requestId);
        proxyIntent.putExtra(ProxyActivity.ForwardIntentExtrasKey, intent);

        // Uses plain startActivity, because the result comes back through the proxy's broadcast
        // rather than to the host.
        hostActivity.startActivity(proxyIntent);
    }

    private void handleCallback(Intent intent) {

        Bundle extras = intent.getExtras();

        if (extras == null) {
            return;
        }

        int requestId = extras.getInt(ProxyActivity.CallbackRequestIdExtrasKey);
        // remove makes each handler run at most once, and unknown or repeated IDs return quietly;
        // a missing ID reads as 0, which is never assigned because IDs start at 1.
        ICompletionHandler completionHandler = _completionHandlersById.remove(requestId);

        if (completionHandler == null) {
            return;
        }

        int resultCode = extras.getInt(ProxyActivity.CallbackResultCodeExtrasKey);
        // data is null when the forwarded activity returned no intent.
        Intent data = (Intent)extras.get(ProxyActivity.CallbackDataExtrasKey);

        completionHandler.onActivityResult(resultCode, data);
    }
}
