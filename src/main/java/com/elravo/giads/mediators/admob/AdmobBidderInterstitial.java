/*
 * Answers Bid on a GIAsync task so the caller is not blocked while the pool's AdmobInterstitial is
 * polled. The auction gets either BidResult, with the placement as the bid object, or BidFailed
 * carrying the ad's failure reason. CreateDisplayer passes the same integration and interstitial
 * to the displayer that shows it.
 */
package com.elravo.giads.mediators.admob;

import com.elravo.giads.interstitial.AdsDisplayerInterstitial;
import com.elravo.giads.interstitial.InterstitialBidder;
import com.elravo.giads.interstitial.auctions.InterstitialAuction;
import com.elravo.giads.interstitial.auctions.InterstitialAuctionResult;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.utils.GIAsync;

/**
 * An Admob interstitial of one pool in interstitial auctions: it bids BID_INTERSTITIAL_ADMOB once
 * the pool's interstitial is loaded, waiting up to PREPARE_MAX_WAIT_ADMOB while its load runs.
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
    public void Bid(final InterstitialAuction auction) {
        new GIAsync(() -> {
            // Waits only while a load is running. An interstitial that is neither loading nor
            // ready fails at once. One that is still loading gets at most PREPARE_MAX_WAIT_ADMOB
            // ms, in PREPARE_ONE_WAIT steps, and an interrupt ends the wait early.
            for (int wait = 0; interstitial.IsInterstitialLoading() && wait < AdsSettings.PREPARE_MAX_WAIT_ADMOB; wait += AdsSettings.PREPARE_ONE_WAIT) {
                try {
                    Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // Readiness is read after the wait, whatever ended it.
            if (interstitial.IsInterstitialReady()) auction.BidResult(this, AdsSettings.BID_INTERSTITIAL_ADMOB, interstitial.GetPlacement());
            else auction.BidFailed(this, "Interstitial not loaded: " + interstitial.GetAdFailedReason());
        });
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
