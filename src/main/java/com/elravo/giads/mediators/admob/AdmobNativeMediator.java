/*
 * Bids synchronously on the caller's thread with no waiting. The auction gets the integration's
 * current NativeAd as the bid object, or a failure when none is ready.
 */
package com.elravo.giads.mediators.admob;

import com.elravo.giads.interstitial.AdsDisplayerInterstitial;
import com.elravo.giads.interstitial.InterstitialBidder;
import com.elravo.giads.interstitial.auctions.InterstitialAuction;
import com.elravo.giads.interstitial.auctions.InterstitialAuctionResult;
import com.elravo.giservices.settings.AdsSettings;

/**
 * The Admob native ad in interstitial auctions: it bids BID_NATIVE_ADMOB while a native ad is
 * loaded.
 */
public class AdmobNativeMediator implements InterstitialBidder {
    private final AdmobIntegration integration;

    public AdmobNativeMediator(AdmobIntegration integration) {
        this.integration = integration;
    }

    @Override
    public String GetNetwork() {
        return "ADMOB-N";
    }

    @Override
    public void Bid(InterstitialAuction auction) {
        if (integration.IsNativeReady()) auction.BidResult(this, AdsSettings.BID_NATIVE_ADMOB, integration.GetNativeAd());
        else auction.BidFailed(this, "Native ad not loaded");
    }

    @Override
    public void OnWon() {
    }

    @Override
    public void OnLost(LostReason reason) {
    }

    @Override
    public AdsDisplayerInterstitial CreateDisplayer(InterstitialAuctionResult result) {
        // The displayer reads the native ad from the integration again instead of from the
        // result's bid, so it gets whatever ad the integration holds when the displayer is made.
        return new AdmobDisplayerNative(integration, result.ads, this);
    }

    @Override
    public String toString() {
        return GetNetwork();
    }
}
