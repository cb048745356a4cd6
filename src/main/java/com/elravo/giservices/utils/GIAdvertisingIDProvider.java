/*
 * Fetches the advertising id from Play services each time OnResume runs, off the calling thread,
 * and hands the outcome to every registered listener. The background task writes the shared result
 * and id fields, which the getters then read from any thread. Listeners are copied under the
 * list's lock and called on the worker thread.
 */
package com.elravo.giservices.utils;

import com.elravo.giservices.GIServices;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.LinkedList;
import java.util.List;

/**
 * Asks Play services for the advertising id each time the app comes to the front, off the UI
 * thread, and tells its listeners the outcome.
 */
public class GIAdvertisingIDProvider {
    private final GIServices services;
    private final List<GIAdvertisingIDProviderListener> listeners = new LinkedList<>();
    /**
     * Volatile because the worker thread writes these fields and the getters read them elsewhere.
     * A failed lookup never clears advertisingId, so it keeps the id from the last success.
     */
    private volatile boolean result;
    private volatile String advertisingId;

    public GIAdvertisingIDProvider(GIServices services) {
        this.services = services;
    }

    public void ListenerAdd(GIAdvertisingIDProviderListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public boolean GetResult() {
        return result;
    }

    public String GetAdvertisingID() {
        return advertisingId;
    }

    public void OnPause() {
    }

    public void OnResume() {
        new GIAsync(new Runnable() {
            @Override
            public void run() {
                // Stays false when the lookup throws, so listeners see false on failure.
                boolean isLAT = false;
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(services.GetContext());
                    isLAT = info.isLimitAdTrackingEnabled();
                    advertisingId = info.getId();
                    result = true;
                } catch (Exception e) {
                    GILogger.w("GIAdvertisingIDProvider: cannot get the advertising id: " + e.getMessage());
                    result = false;
                }
                // A snapshot lets listeners run outside the lock, so a listener may call
                // ListenerAdd without changing the list being iterated.
                List<GIAdvertisingIDProviderListener> copy;
                synchronized (listeners) {
                    copy = new LinkedList<>(listeners);
                }
                for (GIAdvertisingIDProviderListener listener : copy) {
                    listener.OnInfoReceived(result, isLAT, advertisingId);
                }
            }
        });
    }
}
