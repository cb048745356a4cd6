/*
 * Stand-in for the VK SDK's token tracker (a sign-in service).
 */
package com.vk.sdk;

import java.util.ArrayList;
import java.util.List;

public abstract class VKAccessTokenTracker {
    private static final List<VKAccessTokenTracker> tracking = new ArrayList<>();

    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        synchronized (tracking) {
            tracking.add(this);
        }
    }

    public void stopTracking() {
        synchronized (tracking) {
            tracking.remove(this);
        }
    }

    public boolean isTracking() {
        synchronized (tracking) {
            return tracking.contains(this);
        }
    }

    static void notifyChanged(VKAccessToken oldToken, VKAccessToken newToken) {
        VKAccessTokenTracker[] trackers;
        synchronized (tracking) {
            trackers = tracking.toArray(new VKAccessTokenTracker[0]);
        }
        for (VKAccessTokenTracker tracker : trackers) {
            tracker.onVKAccessTokenChanged(oldToken, newToken);
        }
    }
}
