/*
 * Wraps Unity Ads as a rewarded source. The constructor starts SDK initialisation, in test mode
 * only when AdsSettings.IS_TEST is 1, and loads the placement only once initialisation completes.
 * Initialisation and load failures both go to OnLoadFailed with the SDK message. Show forwards
 * start, failure and completion to the integration hooks and rewards only a COMPLETED view. Each
 * CreateBidder call returns a new UnityMediator over this integration.
 */
package com.elravo.giads.mediators.unity;

import android.app.Activity;

import com.elravo.giads.GIAds;
import com.elravo.giads.mediators.SdkIntegration;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.RewardedBidder;
import com.elravo.giservices.settings.AdsSettings;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

/**
 * Unity Ads: the game id and the rewarded placement come from the settings.
 */
public class UnityIntegration extends SdkIntegration {
    public UnityIntegration(GIAds ads, Activity activity, String gameId, String placement) {
        super(ads, activity, gameId, placement);
        // Load runs from the init callback, so the first load waits for the SDK to finish
        // initialising.
        UnityAds.initialize(activity, gameId, AdsSettings.IS_TEST == 1, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                Load();
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                OnLoadFailed(message);
            }
        });
    }

    @Override
    public String GetNetwork() {
        return "UNITY";
    }

    @Override
    public RewardedBidder CreateBidder(AdsSlot slot, String pool) {
        // There is no consent check here, unlike Pollfish, so a bidder is always returned.
        return new UnityMediator(this);
    }

    @Override
    protected void Load() {
        UnityAds.load(placement, new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                OnLoaded();
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                OnLoadFailed(message);
            }
        });
    }

    @Override
    protected void Show(Activity activity) {
        UnityAds.show(activity, placement, new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                // A failed show goes to OnShowFailed and does not also call OnShowEnded.
                OnShowFailed(message);
            }

            @Override
            public void onUnityAdsShowStart(String placementId) {
                OnShowStarted();
            }

            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                // A view that ends in any state other than COMPLETED still ends the show but gives
                // no reward. OnRewarded runs before OnShowEnded, so the reward is reported before
                // the end.
                if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) OnRewarded();
                OnShowEnded();
            }
        });
    }
}
