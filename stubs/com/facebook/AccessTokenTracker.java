/*
 * Stand-in for the Facebook SDK's token tracker (a sign-in service). As in the SDK, it needs an
 * initialised SDK and tracks from construction on.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> tracking = new ArrayList<>();

    public AccessTokenTracker() {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The SDK has not been initialized.");
        }
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        synchronized (tracking) {
            if (!tracking.contains(this)) {
                tracking.add(this);
            }
        }
    }

    public void stopTracking() {
        synchronized (tracking) {
            tracking.remove(this);
        }
    }

    /**
     * Trackers run at once on the thread that changed the token; the SDK delivers changes later,
     * on the main thread, as a local broadcast.
     */
    static void notifyChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        AccessTokenTracker[] trackers;
        synchronized (tracking) {
            trackers = tracking.toArray(new AccessTokenTracker[0]);
        }
        for (AccessTokenTracker tracker : trackers) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
