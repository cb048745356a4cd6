/*
 * Runs a single auction among the bidders of one interstitial slot and reports the winner.
 * Start moves the state from NONE to RUNNING, asks every bidder to Bid and arms a timer.
 * Bidders answer through BidResult or BidFailed. The auction finishes when every bidder has a
 * result, or when the timer fires and the missing bidders are recorded as timed out. FinishAuction
 * picks the highest finished bid, tells each bidder whether it won or why it lost, then informs
 * the listener and the stats. Entry points are synchronized because the timer calls back on its
 * own thread, and an instance runs only once.
 */
package com.elravo.giads.interstitial.auctions;

import com.elravo.giads.GIAds;
import com.elravo.giads.interstitial.InterstitialBidder;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giservices.User;
import com.elravo.giservices.stats.Stats;
import com.elravo.giservices.utils.AdsReason;
import com.elravo.giservices.utils.GILogger;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InterstitialAuction {

    /**
     * Auction kind tag sent with every stats call made by this class.
     */
    public static String AUCTION_TYPE = "int";

    private GIAds mAds;
    private User mUser;
    private Stats mStats;

    public GIAds GetAds() { return mAds; }
    public User GetUser() { return mUser; }
    public AdsSlotInterstitial GetSlot() { return mSlot; }

    // Auction timeout in milliseconds. Bidders that don't reply
    // within timeout time are marked as timed out
    private int mTimeout;

    // Slot to get bidders from
    private AdsSlotInterstitial mSlot;

    // Where to deliver auction result
    private InterstitialAuctionListener mListener;

    // State of auction
    private AuctionState mState;

    // Results of bidders
    private List<InterstitialAuctionResult> mResults;

    // Timer that limit auction by time
    private Timer mTimer;

    // Overrides the default timeout
    public InterstitialAuction WithTimeout(int t) {
        // Takes effect only if called before Start, because the timer is scheduled there with
        // the value current at that moment, in milliseconds.
        this.mTimeout = t;
        return this;
    }

    /**
     * The start is reported to stats here at construction, even if Start is never called; the
     * timeout defaults to AdsReason.GI_AUCTION_TIMEOUT.
     */
    public InterstitialAuction(GIAds ads, Stats stats, User user, AdsSlotInterstitial slot, InterstitialAuctionListener listener) {
        GILogger.d("Created auction for " + slot);
        mState = AuctionState.NONE;
        this.mAds = ads;
        this.mUser = user;
        this.mSlot = slot;
        this.mListener = listener;
        mResults = new LinkedList<>();
        mTimeout = AdsReason.GI_AUCTION_TIMEOUT;
        this.mStats = stats;

        mStats.OnAuctionStarted(this.mSlot.GetID(), AUCTION_TYPE, slot.GetBiddersCSV());
    }

    // Start process  of auction, bid from all bidders automatically
    public synchronized void Start() {
        GILogger.d("Running auction for " + mSlot);

        // Only a fresh auction can run; once RUNNING or FINISHED the instance can't be restarted,
        // so a new auction needs a new object.
        if (mState != AuctionState.NONE) {
            GILogger.e("Can't Start - we are busy: " + mState);
            return;
        }

        // Run auction, send bid request for all participators
        mState = AuctionState.RUNNING;
        // Bids go out before the timer is armed. A bidder that replies from inside Bid is
        // processed at once, because the callbacks synchronize on this same object and Java
        // monitors are reentrant.
        List<InterstitialBidder> participators = mSlot.GetBidders();
        for (InterstitialBidder bidder : participators)
            bidder.Bid(this);

        GILogger.d("Participants: " + participators.size());

        // Every bidder may have answered from inside Bid, which already finished the auction
        if (mState != AuctionState.RUNNING)
            return;

        // Start timeout timer
        mTimer = new Timer();
        // java.util.Timer runs the task on its own background thread after mTimeout ms, which is
        // why AuctionTimeout is synchronized.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AuctionTimeout();
            }
        }, mTimeout);
    }

    // Auction timeout occured, check which bidders didn't send their result
    public synchronized void AuctionTimeout() {
        // FinishAuction sets mTimer to null and the state to FINISHED, so either means the auction
        // already ended while this task was waiting for the lock.
        if (mTimer == null || mState != AuctionState.RUNNING) {
            GILogger.d("Auction timeout was already cancelled, so skipping further routines");
            return;
        }

        // Timeout occured, mark bidders without result as timed out
        GILogger.d("Auction timeout");
        List<InterstitialBidder> failedParticipators = mSlot.GetBidders();
        // Collects each missing bidder's type followed by a comma, so two silent bidders of types
        // A and B give "A,B," for stats.
        String bidders = "";

        // Check results of each bidder and find missing
        for (InterstitialBidder bidder : failedParticipators) {
            boolean found = false;
            for (InterstitialAuctionResult result : mResults) {
                // Matched by identity against the same bidder objects the slot returns.
                if (result.bidder == bidder)
                    found = true;
            }

            if (!found) {
                bidders += bidder.GetNetwork() + ",";

                // The bidder didn't answer in time
                // Remove him from results, because we will create new result object
                RemoveBid(bidder);

                // Record the bidder as timed out
                mResults.add(new InterstitialAuctionResult(bidder,
                        mSlot,
                        0,
                        "",
                        InterstitialAuctionResult.AuctionResultType.TIMEOUT));

            }
        }

        mStats.OnAuctionTimedout(mSlot.GetID(), AUCTION_TYPE, bidders);

        // Finish auction with currently assigned results!
        FinishAuction();
    }

    // Bidder notifies that it made successfull bid on last auction
    // Note, that this notification can arrive after BidFailed or Timeout
    public synchronized void BidResult(final InterstitialBidder bidder, int bestBid, Object bid) {
        // Every add to mResults is preceded by RemoveBid, so each bidder keeps at most one entry.
        // mResults.size() therefore counts answered bidders, and reaching the slot's bidder count
        // ends the auction without waiting for the timer. If the test hook throws, the result is
        // dropped as if never sent, and the bidder is later marked as timed out.

        GILogger.d("BidResult " + bidder + " for " + bestBid);

        // After a timeout or any other finish the state is FINISHED, so late results are ignored
        // and can't change the winner.
        if (mState != AuctionState.RUNNING) {
            GILogger.e("Interstitial: Can't parse BidResult - we are not running: " + mState);
            return;
        }

        // Force the winner for tests
        if (bidder.getClass() == mAds.GetWinnerForTest()) {
            GILogger.d("Setting high bid for test");
            bestBid = 99999;
        }

        // Remove previous result by this bidder if any
        RemoveBid(bidder);

        // Save result
        mResults.add(new InterstitialAuctionResult(bidder,
                mSlot,
                bestBid,
                bid,
                InterstitialAuctionResult.AuctionResultType.FINISHED));

        // Check if all participators returned result already!
        if (mResults.size() >= mSlot.GetBidders().size())
            FinishAuction();
    }

    // The bidder bid failed, we won't include him in auction
    public synchronized void BidFailed(final InterstitialBidder bidder, final String reason) {
        // Stats record the failure before the state check, so a failure that arrives after the
        // auction ended is still counted. A FAILED entry replaces this bidder's earlier result and
        // counts toward completion like a finished bid; a later BidResult while the auction is
        // still running replaces it in turn.
        mStats.OnBidderFailed(mSlot.GetID(), bidder.GetNetwork(), reason);

        GILogger.d("BidFailed " + reason + " for " + bidder);

        if (mState != AuctionState.RUNNING) {
            GILogger.e("Can't parse BidResult - we are not running: " + mState);
            return;
        }

        // Remove previous result by this bidder if any
        RemoveBid(bidder);

        // Record the failed bid
        mResults.add(new InterstitialAuctionResult(bidder,
                mSlot,
                0,
                null,
                InterstitialAuctionResult.AuctionResultType.FAILED));

        // Check if all participators returned result already!
        if (mResults.size() >= mSlot.GetBidders().size())
            FinishAuction();
    }

    // Remove bidder from results list - may happen when bid callback came late, then timeout
    private void RemoveBid(final InterstitialBidder bidder) {
        // Remove previous result by this bidder if any
        for (int i = 0; i < mResults.size(); i++) {
            // Removes only the first match, which is enough because each bidder holds at most one
            // entry.
            if (mResults.get(i).bidder == bidder) {
                GILogger.w("Bidder already bidded " + bidder);
                mResults.remove(i);
                break;
            }
        }
    }

    // Finish auction and notify bidders and listener
    private synchronized void FinishAuction() {
        GILogger.d("Auction finished");

        // Check valid state
        if (mState != AuctionState.RUNNING) {
            // Guards against finishing twice, for example when the completion check and the timer
            // both get here.
            GILogger.e("Trying to finish auction in wrong state: " + mState);
            return;
        }

        // Cancelling the timer and clearing the reference makes a timer task that already fired
        // exit early in AuctionTimeout.
        if (mTimer != null)
            mTimer.cancel();
        mTimer = null;

        mState = AuctionState.FINISHED;

        // Find all proposed results and find winner
        InterstitialAuctionResult maxResult = null;
        String debugAuction = "";

        // The first FINISHED result becomes the leader even with amount 0; a later one replaces it
        // only when it is strictly higher and above 0. Example: A bids 0, B bids 5 and C bids 5 in
        // that order, so A leads, B takes over, C only ties and B wins. FAILED and TIMEOUT entries
        // never win.
        for (InterstitialAuctionResult result : mResults) {
            // Check most successfull result
            if (result.mType == InterstitialAuctionResult.AuctionResultType.FINISHED) {
                if (maxResult != null) {
                    if (maxResult.mBidAmount < result.mBidAmount && result.mBidAmount > 0)
                        maxResult = result;
                } else
                    maxResult = result;
            }

            debugAuction += result.bidder.GetNetwork() + " " + result.mType + " " + result.mBidAmount + "\n";
        }

        // Show debug pop-up if it's needed
        if (maxResult != null) {
            // The debug popup is shown only when there is a winner.
            debugAuction += "\nWINNER " + maxResult.bidder.GetNetwork();
            mAds.ShowDebugPopup(debugAuction);
        }

        if (maxResult != null) {
            // Notify winner and all losers about result of auction
            GILogger.d("Auction amount: " + maxResult.mBidAmount + " winner: " + maxResult.bidder);

            // Every slot bidder is notified before the listener, including those that failed or
            // timed out.
            for (InterstitialBidder bidder : mSlot.GetBidders()) {
                // Check if it's winner
                if (bidder == maxResult.bidder) {
                    bidder.OnWon();
                } else {

                    // Composite proper lost reason
                    InterstitialBidder.LostReason reason = InterstitialBidder.LostReason.NO_BID;

                    // Try to find proper reason for lost
                    for (InterstitialAuctionResult result : mResults) {
                        // Bidders with no entry or a FAILED entry keep NO_BID. A FINISHED bid of 0
                        // also gives NO_BID, a positive losing bid gives NOT_HIGHEST_BID, and
                        // TIMEOUT gives BID_TIMEOUT.
                        if (result.bidder == bidder) {
                            // The bidder made a bid, possibly an empty one
                            if (result.mType == InterstitialAuctionResult.AuctionResultType.FINISHED)
                                reason = result.mBidAmount == 0 ?
                                        InterstitialBidder.LostReason.NO_BID :
                                        InterstitialBidder.LostReason.NOT_HIGHEST_BID;

                            // The bidder didn't answer in time
                            if (result.mType == InterstitialAuctionResult.AuctionResultType.TIMEOUT)
                                reason = InterstitialBidder.LostReason.BID_TIMEOUT;
                            break;
                        }
                    }

                    // This bidder lost auction
                    bidder.OnLost(reason);
                }
            }

            // Return result to the listener
            mListener.OnAuctionFinished(this, maxResult);

            // The listener hears the result before the completion is reported to stats, and the
            // last stats argument is always 0.
            mStats.OnAuctionCompleted(mSlot.GetID(), AUCTION_TYPE, mSlot.GetBiddersCSV(), maxResult.bidder.GetNetwork(), 0);

        } else {
            // Reached when no FINISHED result exists, for example when all bidders failed or timed
            // out; the listener gets null and no bidder is told it won or lost.
            GILogger.w("No winner for auction");
            mListener.OnAuctionFinished(this, null);

            mStats.OnAuctionFailed(mSlot.GetID(), AUCTION_TYPE, mSlot.GetBiddersCSV());
        }
    }

    /**
     * The state only moves forward, from NONE to RUNNING to FINISHED, and nothing moves it back.
     */
    public enum AuctionState {NONE, RUNNING, FINISHED}
}
