/*
 * Holds only references, so the interstitial auction's winner is checked and shown against the
 * live state of the pool's AdmobInterstitial. ShowInterstitial hands the GIAds, activity,
 * listener, this displayer and that interstitial to AdmobIntegration, which performs the show.
 * Native display is refused, in line with IsNative returning false.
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

import java.util.List;

/**
 * A won Admob interstitial of one pool, shown by the Admob SDK.
 */
public class AdmobDisplayerInterstitial implements AdsDisplayerInterstitial {
    private final AdmobIntegration integration;
    private final AdmobInterstitial interstitial;
    private final AdsSlotInterstitial slot;
    private final InterstitialBidder bidder;

    public AdmobDisplayerInterstitial(AdmobIntegration integration, AdmobInterstitial interstitial, AdsSlotInterstitial slot, InterstitialBidder bidder) {
        this.integration = integration;
        this.interstitial = interstitial;
        this.slot = slot;
        this.bidder = bidder;
    }

    @Override
    public void RequestInterstitial(Context context, RequestCallback callback) {
        // Loads nothing; it answers at once from whether the interstitial is ready now.
        if (IsInterstitialPrepared()) callback.OnRequestCompleted();
        else callback.OnRequestFailed("Interstitial not loaded");
    }

    @Override
    public void ShowInterstitial(GIAds ads, Activity activity, AdsDisplayInterstitialListener listener) {
        // The integration gets both this displayer and the interstitial, so it has the ad to show
        // and the displayer that ad belongs to.
        integration.ShowInterstitial(ads, activity, listener, this, interstitial);
    }

    @Override
    public void ShowNative(GIAds ads, Activity activity, AdsDisplayInterstitialListener listener,
                           ViewGroup container, ViewGroup media, ViewGroup icon, List<View> clickable) {
        // Reports the refusal through the listener only; nothing is shown.
        listener.OnInterstitialFailed("Not a native ad");
    }

    @Override
    public boolean IsInterstitialPrepared() {
        return interstitial.IsInterstitialReady();
    }

    @Override
    public boolean IsOutofTime() {
        // Never expires; readiness is decided by the interstitial alone.
        return false;
    }

    @Override
    public boolean IsNative() {
        return false;
    }

    @Override
    public String GetAdID() {
        return "";
    }

    @Override
    public String GetPlacement() {
        return interstitial.GetPlacement();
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
