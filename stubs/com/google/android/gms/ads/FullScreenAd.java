/*
 * Stand-in for the Google Mobile Ads SDK (an ad service): what its interstitial and rewarded ads share. A load succeeds at once for any ad unit id; a
 * shown ad runs through to its end and is then used up.
 */
package com.google.android.gms.ads;

import android.app.Activity;

public abstract class FullScreenAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;
    private boolean shown;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** The load's error, or null when the ad unit id can load. */
    protected static LoadAdError loadError(String adUnitId) {
        return adUnitId == null || adUnitId.isEmpty() ? new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "No ad unit id") : null;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    /** Runs the show; rewarded ads hand out their reward in between. */
    protected void runShow(Activity activity, Runnable reward) {
        if (shown) {
            if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, "The ad has already been shown"));
            return;
        }
        shown = true;
        if (callback != null) callback.onAdShowedFullScreenContent();
        if (paidListener != null) paidListener.onPaidEvent(new AdValue(1000));
        reward.run();
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
