/*
 * Wraps Vungle as a rewarded source. The constructor initialises the SDK with the application
 * context and loads the placement only after init succeeds. Init and load errors both reach
 * OnLoadFailed with the exception message. Playing forwards the start, reward, end and error
 * callbacks to the integration hooks. Unlike Unity, the reward comes from its own onAdRewarded
 * callback rather than from a completion state.
 */
package com.elravo.giads.mediators.vungle;

import android.app.Activity;

import com.elravo.giads.GIAds;
import com.elravo.giads.mediators.SdkIntegration;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.RewardedBidder;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleException;

/**
 * Vungle: the app id and the rewarded placement come from the settings.
 */
public class VungleIntegration extends SdkIntegration {
    public VungleIntegration(GIAds ads, Activity activity, String appId, String placement) {
        super(ads, activity, appId, placement);
        // The SDK gets the application context, not the activity, while the activity is still
        // passed to the superclass.
        Vungle.init(appId, activity.getApplicationContext(), new InitCallback() {
            @Override
            public void onSuccess() {
                Load();
            }

            @Override
            public void onError(VungleException exception) {
                OnLoadFailed(exception.getMessage());
            }
        });
    }

    @Override
    public String GetNetwork() {
        return "VUNGLE";
    }

    @Override
    public RewardedBidder CreateBidder(AdsSlot slot, String pool) {
        // Each call builds a new VungleMediator over this integration, with no consent check.
        return new VungleMediator(this);
    }

    @Override
    protected void Load() {
        Vungle.loadAd(placement, new LoadAdCallback() {
            @Override
            public void onAdLoad(String placementId) {
                OnLoaded();
            }

            @Override
            public void onError(String placementId, VungleException exception) {
                OnLoadFailed(exception.getMessage());
            }
        });
    }

    @Override
    protected void Show(Activity activity) {
        // A fresh default AdConfig is built for every play.
        Vungle.playAd(placement, new AdConfig(), new PlayAdCallback() {
            @Override
            public void onAdStart(String placementId) {
                OnShowStarted();
            }

            @Override
            public void onAdRewarded(String placementId) {
                OnRewarded();
            }

            @Override
            public void onAdEnd(String placementId) {
                OnShowEnded();
            }

            @Override
            public void onError(String placementId, VungleException exception) {
                // Errors during playback go to OnShowFailed, not OnLoadFailed, and no end is
                // reported here.
                OnShowFailed(exception.getMessage());
            }
        });
    }
}
