package com.elravo.giads.interstitial;

/**
 * Hears whether an interstitial request found an ad.
 */
public interface AdsRequestInterstitialListener {
    void OnRequestCompleted(AdsDisplayerInterstitial displayer);

    void OnRequestFailed(String reason);
}
