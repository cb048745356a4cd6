package com.elravo.giads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.giads.GIAds;
import com.elravo.giads.RequestCallback;

import java.util.List;

/**
 * An interstitial or native ad won in an auction: it is prepared, then shown, and reports its
 * finish to GIAds.
 */
public interface AdsDisplayerInterstitial {
    void RequestInterstitial(Context context, RequestCallback callback);

    void ShowInterstitial(GIAds ads, Activity activity, AdsDisplayInterstitialListener listener);

    void ShowNative(GIAds ads, Activity activity, AdsDisplayInterstitialListener listener,
                    ViewGroup container, ViewGroup media, ViewGroup icon, List<View> clickable);

    boolean IsNative();

    boolean IsInterstitialPrepared();

    boolean IsOutofTime();

    String GetAdID();

    String GetPlacement();

    AdsSlotInterstitial GetSlot();

    InterstitialBidder GetBidder();
}
