/*
 * Bidders are kept in insertion order, and GetBidders returns the live list, so later additions
 * reach any auction that reads it afterwards. GetBiddersCSV joins the bidders' networks with
 * commas and no trailing one. Example: networks A and B give "A,B", and an empty slot gives an
 * empty string.
 */
package com.elravo.giads.interstitial;

import com.elravo.giads.GIAds;

import java.util.LinkedList;
import java.util.List;

/**
 * The bidders of one interstitial auction.
 */
public class AdsSlotInterstitial {
    private final String id;
    private final List<InterstitialBidder> bidders = new LinkedList<>();

    public AdsSlotInterstitial(GIAds ads, String id) {
        this.id = id;
    }

    public String GetID() {
        return id;
    }

    public void AddBidder(InterstitialBidder bidder) {
        bidders.add(bidder);
    }

    public List<InterstitialBidder> GetBidders() {
        return bidders;
    }

    public String GetBiddersCSV() {
        StringBuilder csv = new StringBuilder();
        for (InterstitialBidder bidder : bidders) {
            csv.append(csv.length() > 0 ? "," : "").append(bidder.GetNetwork());
        }
        return csv.toString();
    }
}
