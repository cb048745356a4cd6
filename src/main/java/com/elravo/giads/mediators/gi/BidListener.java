/*
 * Callback for one bid fetch, carrying either the bid details or a failure message.
 */
package com.elravo.giads.mediators.gi;

public interface BidListener {
    void onBid(int price, String requestId, String bidId, String promo);
    void onBidFailed(String message);
}
