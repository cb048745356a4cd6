/*
 * request either fetches a price from the bid URL or takes fixedBid. It then runs bidWhenPrepared,
 * which blocks while polling the network and tells the auction onBid or onBidFailed. setSlot must
 * be called before any request that uses the bid URL, because the URL is built from the slot's
 * GIAds user and services. A win becomes an ExternalDisplayer on the same network.
 */
package com.elravo.giads.mediators;

import com.elravo.giads.GIAds;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.RewardedBidder;
import com.elravo.giads.rewarded.auctions.RewardedAuction;
import com.elravo.giads.rewarded.auctions.RewardedAuctionResult;
import com.elravo.giservices.User;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.utils.GIAsync;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GIHTTPListener;
import com.elravo.giservices.utils.GILogger;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * The rewarded bidder of an ad network whose SDK loads its own video. It asks the game server for
 * the network's price at the network's bid URL ({"ecpm", "req_id"}), or bids a fixed price when
 * the network has no URL, waits up to the network's prepare time for the SDK's video and bids.
 */
public class ExternalMediator implements RewardedBidder {
    private final ExternalNetwork network;
    private final String bidUrl;
    private final int fixedBid;
    /**
     * Milliseconds, because the wait counter grows by the same PREPARE_ONE_WAIT that is passed to
     * Thread.sleep.
     */
    private final int maxWait;
    private AdsSlot slot;
    /**
     * Holds the req_id of the last bid that reached onBid; it stays empty until then.
     */
    private String bidInfo = "";

    public ExternalMediator(ExternalNetwork network, String bidUrl, int fixedBid, int maxWait) {
        this.network = network;
        this.bidUrl = bidUrl;
        this.fixedBid = fixedBid;
        this.maxWait = maxWait;
    }

    @Override
    public String GetNetwork() {
        return network.GetNetwork();
    }

    @Override
    public String GetNetworkKey() {
        return network.GetPlacement();
    }

    @Override
    public void setSlot(AdsSlot slot) {
        this.slot = slot;
    }

    @Override
    public String getBidInfo() {
        return bidInfo;
    }

    @Override
    public void request(final RewardedAuction auction) {
        if (bidUrl == null) {
            // Runs off the caller's thread, because bidWhenPrepared may sleep for up to maxWait.
            new GIAsync(() -> bidWhenPrepared(auction, fixedBid, ""));
            return;
        }
        GIAds ads = slot.GetAds();
        User user = ads.GetUser();
        // The parameters are appended directly after bidUrl, so bidUrl must already end where a
        // query parameter can start, such as with '?' or '&'.
        String url = bidUrl + "placement=" + network.GetPlacement() + "&user_id=" + user.GetUserID()
                + "&country=" + user.GetUserCountry() + "&v=" + ads.GetServices().GetSDKVersion();
        new GIHTTPHelper(url).MakeRequest(true, new GIHTTPListener() {
            @Override
            public void OnSuccess(String answer) {
                try {
                    JSONObject bid = new JSONObject(answer);
                    // BigDecimal.valueOf goes through the double's decimal text, so an ecpm of
                    // 0.29 becomes exactly 29. Plain 0.29 * 100 would give 28.999999999999996 and
                    // truncate to 28. A missing ecpm or an invalid body throws and ends in
                    // onBidFailed, and a missing req_id becomes "".
                    bidWhenPrepared(auction, BigDecimal.valueOf(bid.getDouble("ecpm")).movePointRight(2).intValue(), bid.optString("req_id", ""));
                } catch (Exception e) {
                    auction.onBidFailed(ExternalMediator.this, "Bad bid: " + e.getMessage());
                }
            }

            @Override
            public void OnError(String error) {
                auction.onBidFailed(ExternalMediator.this, error);
            }
        });
    }

    private void bidWhenPrepared(RewardedAuction auction, int price, String requestId) {
        // Polls every PREPARE_ONE_WAIT ms until a video is ready or maxWait is reached. With 3000
        // and 500 that is at most 6 sleeps; an interrupt stops the waiting early.
        for (int wait = 0; !network.IsVideoPrepared() && wait < maxWait; wait += AdsSettings.PREPARE_ONE_WAIT) {
            try {
                Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Checked again after the loop, so a video that arrived during the last sleep still
        // counts.
        if (network.IsVideoPrepared()) {
            bidInfo = requestId;
            auction.onBid(this, price, requestId);
        } else {
            GILogger.d(GetNetwork() + " has a bid but no video");
            auction.onBidFailed(this, "Has bid but video not prepared");
        }
    }

    @Override
    public void onWon() {
    }

    @Override
    public void onFailed(FailReason reason) {
    }

    @Override
    public AdsDisplayer CreateDisplayer(RewardedAuctionResult result) {
        return new ExternalDisplayer(network, slot, this);
    }

    @Override
    public String toString() {
        return GetNetwork();
    }
}
