/*
 * Keeps one auction slot's ID, ads service and bidders in the order added; AddBidder ties each
 * bidder back to the slot before listing it, and toString shows the bidders' networks.
 */
package com.elravo.giads.rewarded;

import com.elravo.giads.GIAds;

import java.util.LinkedList;
import java.util.List;

/**
 * The bidders of one rewarded auction.
 */
public class AdsSlot {
    private final GIAds ads;
    private final String id;
    private final List<RewardedBidder> bidders = new LinkedList<>();

    public AdsSlot(GIAds ads, String id) {
        this.ads = ads;
        this.id = id;
    }

    public GIAds GetAds() {
        return ads;
    }

    public String GetID() {
        return id;
    }

    public void AddBidder(RewardedBidder bidder) {
        bidder.setSlot(this);
        bidders.add(bidder);
    }

    public List<RewardedBidder> GetBidders() {
        return bidders;
    }

    public String GetBiddersCSV() {
        StringBuilder csv = new StringBuilder();
        for (RewardedBidder bidder : bidders) {
            // A comma precedes every name but the first, so networks a and b give "a,b", and a
            // slot with no bidders gives an empty string.
            csv.append(csv.length() > 0 ? "," : "").append(bidder.GetNetwork());
        }
        return csv.toString();
    }

    @Override
    public String toString() {
        return "slot " + id + " [" + GetBiddersCSV() + "]";
    }
}
