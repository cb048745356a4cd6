/*
 * Immutable holder whose public fields are set once by the constructor and then read directly, for
 * example by the Admob interstitial bidders when they build a displayer.
 */
package com.elravo.giads.interstitial.auctions;

import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.InterstitialBidder;

/**
 * One bidder's answer in an interstitial auction: its bid and what it bid with.
 */
public class InterstitialAuctionResult {
    public enum AuctionResultType {
        FINISHED,
        FAILED,
        TIMEOUT
    }

    public final InterstitialBidder bidder;
    /**
     * The slot the auction ran for; the Admob CreateDisplayer methods pass it on as the
     * displayer's slot.
     */
    public final AdsSlotInterstitial ads;
    public final int mBidAmount;
    public final Object bid;
    public final AuctionResultType mType;

    public InterstitialAuctionResult(InterstitialBidder bidder, AdsSlotInterstitial ads, int bidAmount, Object bid, AuctionResultType type) {
        this.bidder = bidder;
        this.ads = ads;
        this.mBidAmount = bidAmount;
        this.bid = bid;
        this.mType = type;
    }
}
