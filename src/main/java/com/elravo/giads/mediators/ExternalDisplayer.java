/*
 * Wraps an ExternalNetwork so a rewarded auction's winner can be requested and shown through
 * AdsDisplayer calls. Readiness and placement are read from the network on every call. Showing is
 * handed to the network together with this displayer, so the network reports the outcome against
 * it.
 */
package com.elravo.giads.mediators;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elravo.giads.GIAds;
import com.elravo.giads.RequestCallback;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.RewardedBidder;

/**
 * The won video of a network whose SDK holds it: ready when the SDK has it, shown by the SDK.
 */
public class ExternalDisplayer implements AdsDisplayer {
    private final ExternalNetwork network;
    private final AdsSlot slot;
    private final RewardedBidder bidder;

    public ExternalDisplayer(ExternalNetwork network, AdsSlot slot, RewardedBidder bidder) {
        this.network = network;
        this.slot = slot;
        this.bidder = bidder;
    }

    @Override
    public void RequestVideo(Context context, RequestCallback callback) {
        // Loads nothing; it answers at once from whether the network's SDK holds a video at the
        // moment of the call.
        if (network.IsVideoPrepared()) callback.OnRequestCompleted();
        else callback.OnRequestFailed("Video is not prepared");
    }

    @Override
    public void ShowVideo(GIAds ads, Activity activity, AdsDisplayListener listener) {
        // The network is given this displayer so it can name the displayer to GIAds when the video
        // ends or fails.
        network.ShowVideo(activity, listener, this);
    }

    @Override
    public boolean IsVideoPrepared() {
        return network.IsVideoPrepared();
    }

    @Override
    public boolean IsOutofTime() {
        // Never expires; readiness depends only on the SDK's state.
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
        return network.GetPlacement();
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
