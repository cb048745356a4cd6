/*
 * Runs one auction among the bidders of an ad slot and hands the winning result to a listener and
 * to stats. Start moves the state from NONE to RUNNING, asks every bidder for a bid and starts a
 * timer. Bidders answer through onBid or onBidFailed, and each answer adds one
 * RewardedAuctionResult.
 * FinishAuction ends the auction either when every bidder has a result or when the timer fires and
 * marks the silent bidders as timed out. The state-changing methods are synchronized on the
 * auction, so timer and bidder callbacks run one at a time, and FINISHED makes each auction
 * single-use.
 */
package com.elravo.giads.rewarded.auctions;

import com.elravo.giads.GIAds;
import com.elravo.giads.rewarded.RewardedBidder;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giservices.User;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.stats.Stats;
import com.elravo.giservices.utils.AdsReason;
import com.elravo.giservices.utils.GILogger;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RewardedAuction {
    public static String AUCTION_TYPE = "rew";
    private GIAds mAds;
    private User mUser;
    private AdsSlot mSlot;
    private RewardedAuctionListener mListener;
    private AuctionState mState;
    private List<RewardedAuctionResult> mResults;
    private Timer mTimer;
    private int mTimeout;
    private Stats mStats;
    private int mAuctionNum;
    private String mImpressionID;
    private long mAuctionStartTime;
    private int mMaxBid;

    /**
     * The start time and the stats start event are taken here rather than in Start, so the
     * reported auction time also covers any wait before running.
     */
    public RewardedAuction(GIAds ads, Stats stats, User user, AdsSlot slot, RewardedAuctionListener listener, int auctioNum) {
        GILogger.d("Created auction for " + slot);

        mState = AuctionState.NONE;
        mAds = ads;
        mUser = user;
        mSlot = slot;
        mListener = listener;
        mResults = new LinkedList<>();
        mTimeout = AdsReason.GI_AUCTION_TIMEOUT;
        mStats = stats;
        mAuctionNum = auctioNum;
        mImpressionID = "";
        mAuctionStartTime = System.currentTimeMillis();
        mMaxBid = 0;

        mStats.OnAuctionStarted(mSlot.GetID(), AUCTION_TYPE, slot.GetBiddersCSV());
    }

    public GIAds GetAds() {
        return mAds;
    }

    public User GetUser() {
        return mUser;
    }

    public AdsSlot GetSlot() {
        return mSlot;
    }

    public RewardedAuction WithTimeout(int timeout) {
        mTimeout = timeout;
        return this;
    }

    public synchronized void Start() {
        GILogger.d("Running auction for " + mSlot);

        if (mState != AuctionState.NONE) {
            GILogger.e("Can't Start - we are busy: " + mState);
            return;
        }

        // The state becomes RUNNING before any bidder is asked, so a bidder that reports back from
        // inside Bid on the same thread is accepted, since the lock is reentrant.
        mState = AuctionState.RUNNING;

        for (RewardedBidder bidder : mSlot.GetBidders()) {
            bidder.request(this);
        }

        // Every bidder may have reported from inside request, which already finished the auction
        if (mState != AuctionState.RUNNING) {
            return;
        }

        // The delay is in milliseconds: mTimeout plus GetAdditionalTimeout() times 1000. With
        // mTimeout 3000 and an additional value of 2, the timer fires after 5000 ms.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AuctionTimeout();
            }
        }, mTimeout + getTimeout() * 1000);
    }

    public synchronized boolean IsFastAuction() {
        return (mSlot.GetBidders().size() == 1) && (AdsSettings.ONE_ITEM_AUCTION == 1);
    }

    public synchronized void AuctionTimeout() {
        // FinishAuction clears mTimer and leaves RUNNING, so a timer that fires after the auction
        // has ended returns here without touching the results.
        if (mTimer == null || mState != AuctionState.RUNNING) {
            GILogger.d("RewardedAuction timeout was already cancelled, so skipping further routines");
            return;
        }

        GILogger.d("RewardedAuction timeout");

        String timeoutedBidders = "";

        for (RewardedBidder bidder : mSlot.GetBidders()) {
            boolean responded = false;

            for (RewardedAuctionResult res : mResults) {
                if (res.bidder == bidder) {
                    responded = true;
                    break;
                }
            }

            // Each bidder with no result yet gets a TIMEOUT result of amount 0, which keeps it out
            // of the winner search and makes it lose with BID_TIMEOUT. Its type is appended to a
            // comma-terminated list such as "a,b,".
            if (!responded) {
                timeoutedBidders += bidder.GetNetwork() + ",";
                RemoveBid(bidder);

                mResults.add(new RewardedAuctionResult(bidder, mSlot, 0, "", RewardedAuctionResult.AuctionResultType.TIMEOUT));
            }
        }

        mStats.OnAuctionTimedout(mSlot.GetID(), AUCTION_TYPE, timeoutedBidders);

        FinishAuction();
    }

    public synchronized void onBid(RewardedBidder bidder, int amount, Object data) {

        GILogger.d("BidResult " + bidder + " for " + amount);

        if (mState != AuctionState.RUNNING) {
            GILogger.e("Can't parse BidResult - we are not running: " + mState);
            return;
        }

        // The bidder whose class the ads object names as test winner has its amount raised to
        // 99999, so it outbids the others.
        if (bidder.getClass() == mAds.GetWinnerForTest()) {
            GILogger.d("Setting high bid for test");
            amount = 99999;
        }

        if (amount > mMaxBid) {
            mMaxBid = amount;
        }

        // A bidder that answers twice has its earlier result replaced rather than counted again,
        // so the result count reaches the bidder count only when each bidder has answered.
        RemoveBid(bidder);

        mResults.add(new RewardedAuctionResult(bidder, mSlot, amount, data, RewardedAuctionResult.AuctionResultType.FINISHED));

        if (mResults.size() >= mSlot.GetBidders().size()) {
            FinishAuction();
        }
    }

    public int GetMaxBid() {
        return mMaxBid;
    }

    public synchronized void onBidFailed(RewardedBidder bidder, String reason) {
        // The failure is sent to stats before the state check, so it is recorded even when it
        // arrives after the auction has ended.
        mStats.OnBidderFailed(mSlot.GetID(), bidder.GetNetwork(), reason);

        GILogger.d("BidFailed " + reason + " for " + bidder);

        if (mState != AuctionState.RUNNING) {
            GILogger.e("Rewarded: Can't parse BidResult - we are not running: " + mState);
            return;
        }

        RemoveBid(bidder);

        // A FAILED result counts toward completion but never wins, and the bidder loses with
        // NO_BID.
        mResults.add(new RewardedAuctionResult(bidder, mSlot, 0, null, RewardedAuctionResult.AuctionResultType.FAILED));

        if (mResults.size() >= mSlot.GetBidders().size()) {
            FinishAuction();
        }
    }

    private void RemoveBid(RewardedBidder bidder) {
        for (int i = 0; i < mResults.size(); i++) {
            if (mResults.get(i).bidder == bidder) {
                GILogger.w("Bidder already bidded " + bidder);

                mResults.remove(i);
                break;
            }
        }
    }

    private synchronized void FinishAuction() {
        GILogger.d("RewardedAuction finished");

        // Only a RUNNING auction can finish; any later call logs and returns, so the listener and
        // stats fire once per auction.
        if (mState != AuctionState.RUNNING) {
            GILogger.e("Trying to finish auction in wrong state: " + mState);
            return;
        }

        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = null; // No timer working now - everyone is fine

        mState = AuctionState.FINISHED;

        RewardedAuctionResult winner = null;

        // Events

        String events = "";

        // Grab impression ID from the first bidder that has it

        for (RewardedBidder bidder : mSlot.GetBidders()) {
            // The impression ID comes from the first bidder, in slot order, that reports a
            // non-empty one; once it is set, the rest of the loop skips.
            if (!mImpressionID.equals("")) {
                continue;
            }

            if (bidder.getBidInfo().equals("")) {
                continue;
            }

            String id = bidder.getBidInfo();

            if (id == null || id.equals("")) {
                continue;
            }

            mImpressionID = id;
        }

        // Find winner

        for (RewardedAuctionResult result : mResults) {
            events += result.bidder.GetNetwork() + " " + result.mType + " " + result.mBidAmount + "\n";

            // If no bidder gave an ID above, the first non-empty ID among the result bidders is
            // taken here.
            if (!mImpressionID.equals("")) {
            } else if (!result.bidder.getBidInfo().equals("")) {
                String id = result.bidder.getBidInfo();

                if (id != null && !id.equals("")) {
                    mImpressionID = id;
                }
            }

            // Only FINISHED results can win. The first one becomes the winner even with amount 0,
            // and a later one replaces it only when its amount is strictly higher and above 0, so
            // ties keep the earlier result. Example: results A 0, B 5, C 5 give winner B.
            if (result.mType != RewardedAuctionResult.AuctionResultType.FINISHED) {
                continue;
            }

            if (winner != null) {
                if (winner.mBidAmount < result.mBidAmount
                        && result.mBidAmount > 0) {
                    winner = result;
                }
            } else {
                winner = result; // First bidder is winner
            }
        }

        // Debug popups

        if (winner != null) {
            String resultsDebug = events + "\nWINNER " + winner.bidder.GetNetwork();

            mAds.ShowDebugPopup(resultsDebug);
        }

        // Process events

        if (winner != null) {
            GILogger.d("RewardedAuction amount: " + winner.mBidAmount + " winner: " + winner.bidder + " id: " + mImpressionID);

            // Every bidder of the slot learns its outcome before the listener is called: the
            // winner gets OnWon and every other bidder gets OnLost.
            for (RewardedBidder bidder : mSlot.GetBidders()) {
                if (bidder == winner.bidder) {
                    bidder.onWon();

                    continue;
                }

                // NO_BID is the default and covers bidders with a FAILED result. A FINISHED result
                // of 0 is also NO_BID, any other FINISHED amount is NOT_HIGHEST_BID, and a TIMEOUT
                // is BID_TIMEOUT.
                RewardedBidder.FailReason reason = RewardedBidder.FailReason.NO_BID;

                for (RewardedAuctionResult res : mResults) {
                    if (res.bidder != bidder) {
                        continue;
                    }

                    if (res.mType == RewardedAuctionResult.AuctionResultType.FINISHED) {
                        reason = res.mBidAmount == 0 ? RewardedBidder.FailReason.NO_BID : RewardedBidder.FailReason.NOT_HIGHEST_BID;
                    }

                    if (res.mType == RewardedAuctionResult.AuctionResultType.TIMEOUT) {
                        reason = RewardedBidder.FailReason.BID_TIMEOUT;
                    }

                    break;
                }

                bidder.onFailed(reason);
            }

            mListener.OnAuctionFinished(this, winner);
            long auctionTime = System.currentTimeMillis() - mAuctionStartTime;
            mStats.OnAuctionCompleted(mSlot.GetID(), AUCTION_TYPE, mSlot.GetBiddersCSV(), winner.bidder.GetNetwork(), auctionTime);
        } else {
            // With no FINISHED result the listener receives null and no bidder gets OnWon or
            // OnLost.
            GILogger.w("No winner for auction");
            mListener.OnAuctionFinished(this, null);
            mStats.OnAuctionFailed(mSlot.GetID(), AUCTION_TYPE, mSlot.GetBiddersCSV());
        }
    }

    public enum AuctionState {
        NONE, RUNNING, FINISHED
    }

    public String GetImpressionID() {
        return mImpressionID;
    }

    /**
     * Where bidders report their in-house results: the ads service.
     */
    public GIAds getCallback() {
        return mAds;
    }

    public int getTimeout() {
        // Only the first auction (number 0) gets the extra FIRST_AUCTION_TIMEOUT; later auctions
        // use the base timeout alone.
        if (mAuctionNum == 0) {
            return AdsSettings.FIRST_AUCTION_TIMEOUT;
        }

        return 0;
    }
}
