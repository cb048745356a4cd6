/*
 * Turns each filtered event into a Firebase Analytics log call. Attributes become string
 * parameters and metrics become double parameters. The user id is also forwarded. Nothing is
 * buffered in this class, so Flush and the pause, resume and ads hooks are empty.
 */
package com.elravo.giservices.stats;

import android.os.Bundle;

import com.elravo.giservices.GIServices;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the events to Firebase Analytics: each event with its attributes and metrics as
 * parameters, and the user id.
 */
public class FirebaseSender extends StatsSender {
    /**
     * Taken from the context that GIServices holds when the sender is built.
     */
    private final FirebaseAnalytics analytics;

    public FirebaseSender(GIServices services) {
        // Stats keys its senders by this id, so a later FirebaseSender replaces this one.
        super(Stats.SENDER_FIREBASE);
        // Events reach SendEvent only after the sender's filter, built from the "firebase_filter"
        // config, accepts them.
        CreateFilter(services, "firebase_filter");
        analytics = FirebaseAnalytics.getInstance(services.GetContext());
    }

    @Override
    public void SendEvent(String eventName, AdsEvent event) {
        Bundle params = new Bundle();
        // Metrics are put after attributes, so if both use the same name, the double replaces the
        // string in the Bundle.
        for (AdsEvent.Attribute a : event.mAttributes)
            params.putString(a.name, a.value);
        for (AdsEvent.Metric m : event.mMetrics)
            params.putDouble(m.name, m.value);
        analytics.logEvent(eventName, params);
    }

    @Override
    public void OnUserIDSet(String uid, String platform) {
        // Firebase then keeps this id for the events logged after it.
        analytics.setUserId(uid);
    }

    /**
     * Stats.OnPause still calls this on every pause, and for this sender the call does nothing.
     */
    @Override public void Flush() {}
    @Override public void OnInit(String gid, String uid, int build, String affid) {}
    @Override public void OnPause(int ticks) {}
    @Override public void OnResume(int ticks) {}
    @Override public void OnAFIDSet(String afid, String affid) {}
    @Override public void OnInitAds(int ticks, String affid) {}
    @Override public void OnAuctionStarted(String aid, int ticks, String network, String affid, String placement) {}
    @Override public void OnAuctionFailed(String aid, int ticks, String network, String affid, String reason) {}
    @Override public void OnBidderFailed(String aid, int ticks, String network, String affid, String reason) {}
    @Override public void OnAuctionCompleted(String aid, int ticks, String network, String affid, String initticks, String completeticks, float price) {}
    @Override public void OnAuctionTimedout(String aid, int ticks, String network, String affid, String reason) {}
    @Override public void OnInsentiveShown(String aid, int ticks, String network, String affid) {}
    @Override public void OnItemUsed(String item, int count, String aid) {}
    @Override public void OnLogGIResult(int nattemps, int dnstimeout, int contimeout, int readtimeout, int status, int completeticks, int ticks) {}
    @Override public void OnPrerollPlayed(String aid, int ticks, String network) {}
    @Override public void OnPurchase(String name, String originalJson, String signature, String price, String currency, String sku, int quantity, boolean validated, boolean sandbox) {}
    @Override public void OnRequestVideo(String aid, int ticks, String network, String affid, AdsRequestPersonalizedEnum personalized) {}
    @Override public void OnRequestVideoCompleted(String aid, int ticks, String network, String affid, String format, String completeticks, AdsRequestPersonalizedEnum personalized) {}
    @Override public void OnRequestVideoFailed(String aid, int ticks, String network, String affid, String format, String reason, String completeticks, AdsRequestPersonalizedEnum personalized) {}
    @Override public void OnSlotOnScreen(String aid, int ticks, String network, String affid, String ticks1, boolean atest, boolean usingalpheus, boolean useCache) {}
    @Override public void OnVideoStarted(String aid, int ticks, String network, String affid, String format, String ticks1, String completeticks, String ticks2) {}
    @Override public void OnVideoFinished(String aid, int ticks, String network, String affid, String format, boolean completed, boolean rewarded, String ticks1, String itemName, String itemCount, String splashBundle) {}
    @Override public void OnImpressionConfirm(String aid, int ticks, String network, String affid, String format, String itext, int value) {}
}
