/*
 * Runs one Audience Network native ad through an interstitial auction, acting as both bidder and
 * displayer. Bid loads the ad on the UI thread with this object as its listener. onAdLoaded
 * reports a fixed price, and onError reports a failure. CreateDisplayer stores the slot and
 * returns this same object. ShowNative binds the loaded ad into the game's views and saves ads and
 * listener. The first logged impression then reports start, finish and a finished display.
 * ShowNative must run before an impression is logged, because onLoggingImpression uses the
 * listener and ads that ShowNative stores.
 */
package com.elravo.giads.mediators.facebook;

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
import com.elravo.giads.interstitial.auctions.InterstitialAuction;
import com.elravo.giads.interstitial.auctions.InterstitialAuctionResult;
import com.elravo.giservices.settings.AdsSettings;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;

import java.util.List;

/**
 * The Audience Network native ad in interstitial auctions: it loads the native placement, bids
 * BID_NATIVE_FB once loaded, and when it wins lays the ad into the game's views.
 */
public class FacebookNativeMediator implements InterstitialBidder, AdsDisplayerInterstitial, NativeAdListener {
    private final FacebookIntegration integration;
    private final String placement;
    private InterstitialAuction auction;
    private AdsSlotInterstitial slot;
    private NativeAd nativeAd;
    private AdsDisplayInterstitialListener listener;
    private GIAds ads;

    public FacebookNativeMediator(FacebookIntegration integration, String placement) {
        this.integration = integration;
        this.placement = placement;
    }

    @Override
    public String GetNetwork() {
        return "FB-N";
    }

    @Override
    public void Bid(InterstitialAuction auction) {
        // Stored before loading starts, because the SDK callbacks below report to this auction.
        this.auction = auction;
        // NativeAd is created and loaded on the activity's UI thread, with this object registered
        // as the SDK listener.
        integration.GetActivity().runOnUiThread(() -> {
            nativeAd = new NativeAd(integration.GetActivity(), placement);
            nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(this).build());
        });
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // The price is the fixed BID_NATIVE_FB setting, not a value taken from the ad. The
        // placement ID is passed as the bid's data.
        auction.BidResult(this, AdsSettings.BID_NATIVE_FB, placement);
    }

    @Override
    public void onError(Ad ad, AdError error) {
        // After ShowNative has set a listener, the ad is already being displayed, so a later error
        // is not sent to the auction.
        if (listener == null) auction.BidFailed(this, error.getErrorMessage());
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        // Start and finish are reported together when the impression is logged. GIAds is then told
        // this displayer finished, with the flags true and false.
        listener.OnInterstitialStarted();
        listener.OnInterstitialFinished();
        ads.DisplayerInterstitialFinished(this, true, false);
    }

    @Override
    public void OnWon() {
    }

    @Override
    public void OnLost(LostReason reason) {
    }

    @Override
    public AdsDisplayerInterstitial CreateDisplayer(InterstitialAuctionResult result) {
        // The slot comes from the winning auction result; GetSlot returns it later.
        slot = result.ads;
        return this;
    }

    @Override
    public void RequestInterstitial(Context context, RequestCallback callback) {
        // Completes only when a native ad object exists and has finished loading; otherwise the
        // request fails.
        if (IsInterstitialPrepared()) callback.OnRequestCompleted();
        else callback.OnRequestFailed("Native ad not loaded");
    }

    @Override
    public void ShowInterstitial(GIAds ads, Activity activity, AdsDisplayInterstitialListener listener) {
        // This bidder cannot show a full-screen interstitial, so it always fails here and displays
        // only through ShowNative.
        listener.OnInterstitialFailed("Not an interstitial");
    }

    @Override
    public void ShowNative(GIAds ads, Activity activity, AdsDisplayInterstitialListener listener,
                           ViewGroup container, ViewGroup media, ViewGroup icon, List<View> clickable) {
        this.ads = ads;
        this.listener = listener;
        MediaView mediaView = new MediaView(activity);
        media.addView(mediaView);
        MediaView iconView = null;
        // The icon container is optional. When it is null, a null icon view is passed to
        // registerViewForInteraction.
        if (icon != null) {
            iconView = new MediaView(activity);
            icon.addView(iconView);
        }
        // Registers the container and the clickable views with the SDK, so the SDK handles clicks
        // and impression logging for them.
        nativeAd.registerViewForInteraction(container, mediaView, iconView, clickable);
    }

    @Override
    public boolean IsInterstitialPrepared() {
        return nativeAd != null && nativeAd.isAdLoaded();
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
        return placement;
    }

    @Override
    public AdsSlotInterstitial GetSlot() {
        return slot;
    }

    @Override
    public InterstitialBidder GetBidder() {
        return this;
    }

    @Override
    public String toString() {
        return GetNetwork();
    }
}
