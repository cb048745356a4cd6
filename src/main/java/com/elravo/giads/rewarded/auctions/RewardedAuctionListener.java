package com.elravo.giads.rewarded.auctions;

/**
 * Told the winner of a rewarded auction, or null when nobody won.
 */
public interface RewardedAuctionListener {
    void OnAuctionFinished(RewardedAuction auction, RewardedAuctionResult result);
}
