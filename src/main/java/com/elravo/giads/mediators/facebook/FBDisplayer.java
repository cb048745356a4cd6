/*
 * Loads the rewarded video only when RequestVideo is called, building a RewardedVideoAd on the UI
 * thread from the integration's slot ID and the bid payload, with itself as the SDK listener. The
 * SDK's callbacks drive the rest: load results go to the stored RequestCallback, and after
 * ShowVideo the impression, completion and close callbacks go to the stored display listener and
 * to GIAds. RequestVideo must come before ShowVideo, and ShowVideo before any show callback,
 * because those callbacks use what these calls store.
 */
package com.elravo.giads.mediators.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elravo.giads.GIAds;
import com.elravo.giads.RequestCallback;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.RewardedBidder;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

/**
 * The won Audience Network video: loaded from the bid's markup, shown by the SDK.
 */
public class FBDisplayer implements AdsDisplayer, RewardedVideoAdListener {
    private final FacebookIntegration integration;
    private final AdsSlot slot;
    private final RewardedBidder bidder;
    private final String bidPayload;
    private RewardedVideoAd video;
    private RequestCallback requestCallback;
    private AdsDisplayListener listener;
    private GIAds ads;
    private boolean completed;

    public FBDisplayer(FacebookIntegration integration, AdsSlot slot, RewardedBidder bidder, String bidPayload) {
        this.integration = integration;
        this.slot = slot;
        this.bidder = bidder;
        this.bidPayload = bidPayload;
    }

    @Override
    public void RequestVideo(Context context, RequestCallback callback) {
        // Stored before the UI task is posted, because onAdLoaded or onError answer through it.
        requestCallback = callback;
        integration.GetActivity().runOnUiThread(() -> {
            // Each call makes a new ad object that replaces any earlier one, so IsVideoPrepared
            // follows the latest load.
            video = new RewardedVideoAd(integration.GetActivity(), integration.GetSlotID());
            video.loadAd(video.buildLoadAdConfig().withBid(bidPayload).withAdListener(this).build());
        });
    }

    @Override
    public void ShowVideo(GIAds ads, Activity activity, AdsDisplayListener listener) {
        if (!IsVideoPrepared()) {
            listener.OnVideoFailed("Video is not prepared for displayer");
            ads.DisplayerFinished(this, false, false);
            return;
        }
        this.ads = ads;
        this.listener = listener;
        activity.runOnUiThread(() -> video.show());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        requestCallback.OnRequestCompleted();
    }

    @Override
    public void onError(Ad ad, AdError error) {
        requestCallback.OnRequestFailed(error.getErrorMessage());
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        listener.OnVideoStarted();
    }

    @Override
    public void onRewardedVideoCompleted() {
        completed = true;
    }

    @Override
    public void onRewardedVideoClosed() {
        // completed, set by onRewardedVideoCompleted, picks finished over cancelled and is passed
        // on to DisplayerFinished. A close without completion reports cancelled and false.
        if (completed) listener.OnVideoFinished();
        else listener.OnVideoCancelled();
        ads.DisplayerFinished(this, completed, false);
    }

    @Override
    public boolean IsVideoPrepared() {
        // False until RequestVideo's UI task has created the ad and the SDK reports it loaded.
        return video != null && video.isAdLoaded();
    }

    @Override
    public boolean IsOutofTime() {
        return false;
    }

    @Override
    public String GetAdID() {
        return "";
    }

    @Override
    public String GetFID() {
        return "";
    }

    @Override
    public String GetPlacement() {
        return integration.GetSlotID();
    }

    @Override
    public AdsSlot GetSlot() {
        return slot;
    }

    @Override
    public RewardedBidder GetBidder() {
        return bidder;
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
