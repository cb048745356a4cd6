/*
 * Stand-in for the Audience Network SDK (an ad service): a native ad. A load succeeds at once for any placement; laying it into views counts an
 * impression.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NativeAd implements Ad {
    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded;

    public NativeAd(Context context, String placementId) {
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
     * The listener runs inside this call, before loadAd returns, whereas the SDK loads over the
     * network and calls back later.
     */
    public void loadAd(LoadConfig config) {
        listener = config.listener;
        loaded = placementId != null && !placementId.isEmpty();
        if (loaded) listener.onAdLoaded(this);
        else listener.onError(this, new AdError("No placement id"));
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * The impression counts at once here; the SDK logs it only when the ad's view really shows on
     * screen.
     */
    public void registerViewForInteraction(View view, MediaView media, MediaView icon, List<View> clickable) {
        listener.onLoggingImpression(this);
    }

    public static final class LoadConfig {
        private final NativeAdListener listener;

        private LoadConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }

    public static final class LoadConfigBuilder {
        private NativeAdListener listener;

        public LoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(listener);
        }
    }
}
