/*
 * Stand-in for the Vungle SDK (an ad service): the members this project calls. An initialized
 * SDK loads any placement at once and plays a loaded one at once, through to its reward.
 */
package com.vungle.warren;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class Vungle {
    private static boolean initialized;
    private static final Set<String> loaded = new HashSet<>();

    public static synchronized void init(String appId, Context context, InitCallback callback) {
        if (appId == null || appId.isEmpty()) {
            callback.onError(new VungleException("No app id"));
            return;
        }
        initialized = true;
        callback.onSuccess();
    }

    public static synchronized void loadAd(String placementId, LoadAdCallback callback) {
        if (!initialized) {
            callback.onError(placementId, new VungleException("Not initialized"));
            return;
        }
        loaded.add(placementId);
        callback.onAdLoad(placementId);
    }

    public static synchronized void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        if (!loaded.remove(placementId)) {
            callback.onError(placementId, new VungleException("Placement not loaded"));
            return;
        }
        callback.onAdStart(placementId);
        callback.onAdRewarded(placementId);
        callback.onAdEnd(placementId);
    }
}
