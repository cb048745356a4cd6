/*
 * Wraps the Pollfish survey SDK as a rewarded source in which a completed survey earns the reward.
 * The constructor initialises the SDK at once and wires each SDK listener to an integration hook:
 * survey received or not available report the load result, while opened, completed and closed
 * report the show. Bidders exist only while survey consent holds.
 */
package com.elravo.giads.mediators.pollfish;

import android.app.Activity;

import com.elravo.giads.GIAds;
import com.elravo.giads.mediators.ExternalMediator;
import com.elravo.giads.mediators.SdkIntegration;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.RewardedBidder;
import com.elravo.giservices.settings.AdsSettings;
import com.pollfish.Params;
import com.pollfish.Pollfish;

/**
 * Pollfish surveys as rewarded content: a completed survey gives the reward. It bids the fixed
 * POLLFISH_REWARDEDVIDEO_BID, and only while the player consents to surveys.
 */
public class PollfishIntegration extends SdkIntegration {
    public PollfishIntegration(GIAds ads, Activity activity, String apiKey) {
        super(ads, activity, apiKey, "survey");
        Load();
    }

    @Override
    public String GetNetwork() {
        return "POLLFISH";
    }

    @Override
    public RewardedBidder CreateBidder(AdsSlot slot, String pool) {
        // A null bidder means Pollfish takes no part in this slot's auction whenever survey
        // consent is off.
        if (!GIAds.GetConsentSurveysPollfish()) return null;
        // Unlike UnityMediator, which passes a bid URL and a zero bid, this passes no URL and the
        // fixed bid from settings.
        return new ExternalMediator(this, null, AdsSettings.POLLFISH_REWARDEDVIDEO_BID, AdsSettings.PREPARE_MAX_WAIT_POLLFISH);
    }

    @Override
    protected void Load() {
        // rewardMode(true) holds the survey back until Pollfish.show() is called from Show. The
        // reward comes from survey completion, not from closing.
        Pollfish.initWith(activity, new Params.Builder(appId)
                .rewardMode(true)
                .pollfishSurveyReceivedListener(this::OnLoaded)
                .pollfishSurveyNotAvailableListener(() -> OnLoadFailed("No survey"))
                .pollfishOpenedListener(this::OnShowStarted)
                .pollfishSurveyCompletedListener(this::OnRewarded)
                .pollfishClosedListener(this::OnShowEnded)
                .build());
    }

    @Override
    protected void Show(Activity activity) {
        Pollfish.show();
    }
}
