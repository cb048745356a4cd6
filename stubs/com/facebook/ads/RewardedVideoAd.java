/*
 * Stand-in for the Audience Network SDK (an ad service): a rewarded video. A load with a bid's markup
 * that names this placement succeeds at once; a shown video plays through to its end and closes.
 */
package com.facebook.ads;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardedVideoAd implements Ad {
    private final String placementId;
    private boolean loaded;
    private RewardedVideoAdListener listener;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    /**
     * The listener runs before loadAd returns, unlike the SDK, which reports the load result
     * later.
     */
    public void loadAd(LoadConfig config) {
        listener = config.listener;
        try {
            loaded = config.bid != null && placementId.equals(new JSONObject(config.bid).getString("placement_id"));
        } catch (JSONException e) {
            loaded = false;
        }
        if (loaded) listener.onAdLoaded(this);
        else listener.onError(this, new AdError("No bid payload for " + placementId));
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Impression, completion and close all reach the listener before show returns, whereas the SDK
     * opens its player and sends these events later, as the video plays and closes.
     */
    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        listener.onLoggingImpression(this);
        listener.onRewardedVideoCompleted();
        listener.onRewardedVideoClosed();
        return true;
    }

    public static final class LoadConfig {
        private final String bid;
        private final RewardedVideoAdListener listener;

        private LoadConfig(String bid, RewardedVideoAdListener listener) {
            this.bid = bid;
            this.listener = listener;
        }
    }

    public static final class LoadConfigBuilder {
        private String bid;
        private RewardedVideoAdListener listener;

        public LoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public LoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(bid, listener);
        }
    }
}
