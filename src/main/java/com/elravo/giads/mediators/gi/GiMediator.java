/*
 * Rewarded bidder that joins an auction by fetching a bid through the inhouse mediator's cache and
 * bid loader, then waiting a bounded time for the cached video to become ready. setSlot must run
 * before request, because it finds the InhouseMediator host that request, onWon and
 * CreateDisplayer use. request stores the auction, so onWon and onFailed can log the outcome with
 * the flags and timings recorded when the bid arrived. The bid id and promo of the received bid
 * become bidInfo and baseUrl for the displayer built afterwards.
 */
package com.elravo.giads.mediators.gi;

import com.elravo.giads.Integration;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.RewardedBidder;
import com.elravo.giads.rewarded.auctions.RewardedAuction;
import com.elravo.giads.rewarded.auctions.RewardedAuctionResult;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.utils.GIAsync;

/**
 * Gi mediator class
 */
public class GiMediator implements RewardedBidder {

    private String placement;
    private String baseUrl;
    private String bidInfo;
    /**
     * Set by setSlot; stays null if the slot has no InhouseMediator integration.
     */
    private InhouseMediator host;
    private RewardedAuction listener;
    /**
     * Set when a bid arrives; together with rewarded (video ready) and the two timings it feeds
     * the result log in onWon and onFailed.
     */
    private boolean completed;
    private boolean rewarded;
    private int loadTime;
    private int waitTime;

    public GiMediator(String placement) {
        this.placement = placement;
        this.bidInfo = "";
        this.baseUrl = "";
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getBidInfo() {
        return bidInfo;
    }

    @Override
    public String toString() {
        return GetNetwork();
    }

    @Override
    public void setSlot(AdsSlot slot) {
        // If several InhouseMediator integrations are present, the last one found is kept.
        for (Integration i : slot.GetAds().GetIntegrations()) {
            if (i instanceof InhouseMediator) {
                this.host = (InhouseMediator) i;
            }
        }
    }

    @Override
    public String GetNetwork() {
        return AdsSettings.GI_BIDDER_TYPE;
    }

    @Override
    public String GetNetworkKey() {
        return placement;
    }

    @Override
    public void request(RewardedAuction auction) {
        listener = auction;

        // check timer for game insight
        if (AdsSettings.GI_TIMER_USED && !this.host.getAds().GetTimers().CanShow(AdsSettings.GI_TIMER_PLACEMENT)) {
            new GIAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    auction.onBidFailed(GiMediator.this, "Timeout not passed");
                }
            });

            return;
        }

        final long requested = System.currentTimeMillis();

        // now request from cache
        host.getCache().getBidLoader().fetchBid(new BidListener() {
            @Override
            public void onBid(int price, String requestId, String bidId, String promo) {
                completed = true;
                loadTime = (int) (System.currentTimeMillis() - requested);
                // if not prepared, wait a bit with setting timeout

                long timeout = AdsSettings.PREPARE_MAX_WAIT_GI+auction.getTimeout()*1000;
                int waitsLeft = (int) timeout/AdsSettings.PREPARE_ONE_WAIT;

                while (!host.getCache().isReady() && waitsLeft>0) {
                    try {Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);} catch (Exception e){}
                    waitsLeft--;
                }

                // Time spent waiting for the cache after the bid; e.g. a bid after 300 ms and
                // readiness at 1100 ms give loadTime 300 and waitTime 800.
                waitTime = (int) (System.currentTimeMillis() - requested) - loadTime;
                rewarded = host.getCache().isReady();
                // Stored before the auction is notified, so CreateDisplayer sees this bid's id and
                // promo.
                setBidInfo(bidId);
                setBaseUrl(promo);
                if (host.getCache().isReady()) {
                    auction.onBid(GiMediator.this, price, requestId);
                } else {
                    auction.onBidFailed(GiMediator.this, "Has bid but video not prepared");
                }
            }

            @Override
            public void onBidFailed(String message) {
                auction.onBidFailed(GiMediator.this, message);
            }
        });
    }

    public void setBidInfo(String bidInfo) {
        this.bidInfo = bidInfo;
    }

    @Override
    public void onWon() {
        host.getCache().getBidLoader().recordWin();
        // Flags are logged as 1 or 0; the fifth value 1 marks a win, and the last value is the
        // fail reason, 0 here.
        listener.getCallback().OnLogGIResult(completed?1:0, rewarded?1:0, loadTime, waitTime, 1, 0);
    }

    @Override
    public void onFailed(FailReason reason) {
        // Same record as onWon, but with 0 for the win and the reason's enum position.
        listener.getCallback().OnLogGIResult(completed?1:0, rewarded?1:0, loadTime, waitTime, 0, reason.ordinal());
    }

    @Override
    public AdsDisplayer CreateDisplayer(RewardedAuctionResult result) {
        // Web URLs go to the base displayer together with the promo base URL; anything else is
        // played as an inhouse rewarded video for this placement.
        String url = result.url.toString();
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return new InhouseBaseDisplayer(host, url, result.ads, this, baseUrl);
        } else {
            return new InhouseRewardedDisplayer(placement, url, result.ads, this, host);
        }
    }

}
