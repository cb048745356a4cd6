package com.elravo.giads.interstitial;

/**
 * Hears how an interstitial or native ad went on screen.
 */
public interface AdsDisplayInterstitialListener {
    void OnInterstitialStarted();

    void OnInterstitialFinished();

    void OnInterstitialFailed(String reason);
}
