package com.elravo.giads.interstitial.auctions;

/**
 * Hears the end of an interstitial auction; the result is null when no bidder won.
 */
public interface InterstitialAuctionListener {
    void OnAuctionFinished(InterstitialAuction auction, InterstitialAuctionResult result);
}
