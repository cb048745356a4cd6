/*
 * Stand-in for the Google Mobile Ads SDK (an ad service): a native ad: a plain icon and image, and an impression when a view shows it.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;

import java.util.Collections;
import java.util.List;

public class NativeAd {
    private final AdListener listener;

    public NativeAd(AdListener listener) {
        this.listener = listener;
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public static class Image {
        private final int color;

        Image(int color) {
            this.color = color;
        }

        public Drawable getDrawable() {
            return new ColorDrawable(color);
        }
    }

    public Image getIcon() {
        return new Image(Color.rgb(230, 120, 30));
    }

    public List<Image> getImages() {
        return Collections.singletonList(new Image(Color.rgb(40, 90, 160)));
    }

    public MediaContent getMediaContent() {
        return new MediaContent();
    }

    void onShown() {
        if (listener != null) listener.onAdImpression();
    }
}
