/*
 * Stand-in for the Google Mobile Ads SDK (an ad service): the native ad options, the defaults alone.
 */
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {
    public static class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
