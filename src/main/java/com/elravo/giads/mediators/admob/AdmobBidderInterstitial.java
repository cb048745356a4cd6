package com.elravo.giads.mediators.admob;

import com.elravo.giads.interstitial.AdsDisplayerInterstitial;
import com.elravo.giads.interstitial.InterstitialBidder;
import com.elravo.giads.interstitial.auctions.InterstitialAuction;
import com.elravo.giads.interstitial.auctions.InterstitialAuctionResult;
import com.elravo.giservices.settings.AdsSettings;

/**
 * An Admob interstitial of one pool in interstitial auctions: it bids BID_INTERSTITIAL_ADMOB while
 * the pool's interstitial is loaded.
 */
public class AdmobBidderInterstitial implements InterstitialBidder {
    private final AdmobIntegration integration;
    private final AdmobInterstitial interstitial;

    public AdmobBidderInterstitial(AdmobIntegration integration, AdmobInterstitial interstitial) {
        this.integration = integration;
        this.interstitial = interstitial;
    }

    @Override
    public String GetNetwork() {
        return "ADMOB";
    }

    @Override
    public void Bid(InterstitialAuction auction) {
        if (interstitial.IsInterstitialReady()) auction.BidResult(this, AdsSettings.BID_INTERSTITIAL_ADMOB, interstitial.GetPlacement());
        else auction.BidFailed(this, "Interstitial not loaded: " + interstitial.GetAdFailedReason());
    }

    @Override
    public void OnWon() {
    }

    @Override
    public void OnLost(LostReason reason) {
    }

    @Override
    public AdsDisplayerInterstitial CreateDisplayer(InterstitialAuctionResult result) {
        return new AdmobDisplayerInterstitial(integration, interstitial, result.ads, this);
    }

    @Override
    public String toString() {
        return GetNetwork() + " " + interstitial.GetPool();
    }
}
