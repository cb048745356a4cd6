/*
 * Captures the NativeAd that AdmobIntegration holds at construction, so a winning native bid keeps
 * that ad even if the integration later holds another. ShowNative hands the game's container,
 * media, icon and clickable views to the integration together with this displayer. The
 * interstitial path is refused through the listener.
 */
package com.elravo.giads.mediators.admob;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.giads.GIAds;
import com.elravo.giads.RequestCallback;
import com.elravo.giads.interstitial.AdsDisplayInterstitialListener;
import com.elravo.giads.interstitial.AdsDisplayerInterstitial;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.InterstitialBidder;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.LinkedList;
import java.util.List;

/**
 * A won Admob native ad, laid into the game's views; mViews keeps the views it added.
 */
public class AdmobDisplayerNative implements AdsDisplayerInterstitial {
    private final AdmobIntegration integration;
    private final AdsSlotInterstitial slot;
    private final InterstitialBidder bidder;
    public final NativeAd mAd;
    public List<View> mViews = new LinkedList<>();

    public AdmobDisplayerNative(AdmobIntegration integration, AdsSlotInterstitial slot, InterstitialBidder bidder) {
        this.integration = integration;
        this.slot = slot;
        this.bidder = bidder;
        // The ad is taken once, here. A null result leaves this displayer never prepared, and the
        // final field is never replaced by a later native ad.
        this.mAd = integration.GetNativeAd();
    }

    @Override
    public void RequestInterstitial(Context context, RequestCallback callback) {
        if (IsInterstitialPrepared()) callback.OnRequestCompleted();
        else callback.OnRequestFailed("Native ad not loaded");
    }

    @Override
    public void ShowInterstitial(GIAds ads, Activity activity, AdsDisplayInterstitialListener listener) {
        listener.OnInterstitialFailed("Not an interstitial");
    }

    @Override
    public void ShowNative(GIAds ads, Activity activity, AdsDisplayInterstitialListener listener,
                           ViewGroup container, ViewGroup media, ViewGroup icon, List<View> clickable) {
        // The argument order differs from this method's own, because the integration takes icon
        // before container and media.
        integration.ShowNative(activity, listener, this, icon, container, media, clickable);
    }

    @Override
    public boolean IsInterstitialPrepared() {
        // Prepared means only that an ad was captured; no load state or age is checked.
        return mAd != null;
    }

    @Override
    public boolean IsOutofTime() {
        return false;
    }

    @Override
    public boolean IsNative() {
        return true;
    }

    @Override
    public String GetAdID() {
        return "";
    }

    @Override
    public String GetPlacement() {
        return integration.GetPlacementNative();
    }

    @Override
    public AdsSlotInterstitial GetSlot() {
        return slot;
    }

    @Override
    public InterstitialBidder GetBidder() {
        return bidder;
    }
}
