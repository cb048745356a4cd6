/*
 * Keeps a per-bidder count of impressions won today, stored in the shared ads preferences file,
 * and leaves bidding, display and win/loss handling to subclasses. Load must run first: it
 * restores the count and resets it when the stored day differs from today. OnImpression then
 * increments the count and writes it back through Save.
 */
package com.jalnolix.gsads.rewarded;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnolix.gsads.rewarded.auctions.Auction;
import com.jalnolix.gsads.rewarded.auctions.AuctionResult;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Calendar;

public abstract class AdsBidderCommon implements AdsBidder {
    private String mID;
    private int mWins;
    private int mWinsDay;

    public AdsBidderCommon(String id) {
        mID = id;
    }

    /**
     * Returns the year times 1000 plus the day of the year in the default calendar; this is the
     * value the stored day is compared against.
     */
    public int GetDate() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
    }

    //region Impl

    synchronized public void Save(Context ctx) {
        try {
            SharedPreferences.Editor editor = ctx.getSharedPreferences(
                    AdsSettings.SHARED_FILE, Context.MODE_PRIVATE).edit();
            // Keys are the bidder ID plus a fixed suffix, so several bidders share one file
            // without clashing; commit writes synchronously.
            editor.putInt(mID + "gi_wins", mWins);
            editor.putInt(mID + "gi_wins_day", mWinsDay);
            editor.commit();
        } catch (Exception e) {
            GSLogger.w("Failed to save wins: " + e.getMessage());
        }
    }

    synchronized public void Load(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(AdsSettings.SHARED_FILE,
                    Context.MODE_PRIVATE);
            mWins = prefs.getInt(mID + "gi_wins", 0);
            mWinsDay = prefs.getInt(mID + "gi_wins_day", 0);

            // On first use the stored day defaults to 0, which never matches a day, so
            // the count starts at 0 stamped with today; this reset stays in memory until the next
            // Save.
            if (mWinsDay != GetDate()) {
                mWins = 0;
                mWinsDay = GetDate();
            }
        } catch (Exception ex) {
            GSLogger.w("Failed to load wins: " + ex.getMessage());
        }
    }

    public int GetWinsToday() {
        return mWins;
    }

    public void OnImpression(Context ctx) {
        mWins++;
        try {
            Save(ctx);
        } catch (Exception e) {
            GSLogger.w("Failed OnWon: " + e.getMessage());
        }
    }

    // Specific

    @Override
    abstract public String GetType();

    @Override
    abstract public void Bid(Auction auction);

    @Override
    abstract public AdsDisplayer GetDisplayer(AuctionResult result);

    @Override
    abstract public void BindToSlot(AdsSlot rewardedSlot);

    @Override
    abstract public void OnWon();

    @Override
    abstract public void OnLost(LostReason reason);

    @Override
    abstract public String GetImpressionID();

    //endregion
}
