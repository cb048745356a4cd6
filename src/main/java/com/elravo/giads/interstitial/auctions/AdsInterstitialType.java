package com.elravo.giads.interstitial.auctions;

/**
 * What kind of ad an interstitial request wants.
 */
public enum AdsInterstitialType {
    INTERSTITIAL,
    NATIVE,
    ANY
}
