package com.elravo.giads.rewarded;

import com.elravo.giads.rewarded.auctions.RewardedAuction;
import com.elravo.giads.rewarded.auctions.RewardedAuctionResult;

/**
 * One network's part in a rewarded auction: it bids, hears whether it won, and makes the
 * displayer of its winning ad.
 */
public interface RewardedBidder {
    enum FailReason {
        NO_BID,
        NOT_HIGHEST_BID,
        BID_TIMEOUT,
        INVALID_BID
    }

    String GetNetwork();

    String GetNetworkKey();

    void setSlot(AdsSlot slot);

    void request(RewardedAuction auction);

    String getBidInfo();

    void onWon();

    void onFailed(FailReason reason);

    AdsDisplayer CreateDisplayer(RewardedAuctionResult result);
}
