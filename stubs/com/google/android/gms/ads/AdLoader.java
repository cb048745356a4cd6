/*
 * Stand-in for the Google Mobile Ads SDK (an ad service): the native ad loader. A load succeeds at once for any ad unit id.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    /**
     * Here the ad arrives synchronously inside loadAd, whereas the SDK loads over the network and
     * calls back later.
     */
    public void loadAd(AdRequest request) {
        if (builder.adUnitId == null || builder.adUnitId.isEmpty()) {
            builder.listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "No ad unit id"));
            return;
        }
        builder.nativeListener.onNativeAdLoaded(new NativeAd(builder.listener));
        builder.listener.onAdLoaded();
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener listener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
