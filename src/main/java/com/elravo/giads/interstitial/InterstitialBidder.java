package com.elravo.giads.interstitial;

import com.elravo.giads.interstitial.auctions.InterstitialAuction;
import com.elravo.giads.interstitial.auctions.InterstitialAuctionResult;

/**
 * One network's part in an interstitial auction: it bids, hears whether it won, and makes the
 * displayer of its winning ad.
 */
public interface InterstitialBidder {
    enum LostReason {
        NO_BID,
        NOT_HIGHEST_BID,
        BID_TIMEOUT
    }

    String GetNetwork();

    void Bid(InterstitialAuction auction);

    void OnWon();

    void OnLost(LostReason reason);

    AdsDisplayerInterstitial CreateDisplayer(InterstitialAuctionResult result);
}
