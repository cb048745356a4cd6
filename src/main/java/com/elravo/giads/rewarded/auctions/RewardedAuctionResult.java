package com.elravo.giads.rewarded.auctions;

import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.RewardedBidder;

/**
 * One bidder's answer in a rewarded auction: its bid and what it bid with (for the in-house
 * network, the address of its ad).
 */
public class RewardedAuctionResult {
    public enum AuctionResultType {
        FINISHED,
        FAILED,
        TIMEOUT
    }

    public final RewardedBidder bidder;
    public final AdsSlot ads;
    public final int mBidAmount;
    public final Object url;
    public final AuctionResultType mType;

    public RewardedAuctionResult(RewardedBidder bidder, AdsSlot ads, int bidAmount, Object url, AuctionResultType type) {
        this.bidder = bidder;
        this.ads = ads;
        this.mBidAmount = bidAmount;
        this.url = url;
        this.mType = type;
    }
}
