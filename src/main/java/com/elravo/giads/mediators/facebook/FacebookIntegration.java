/*
 * Connects the Audience Network SDK to the ads system. The constructor initializes the SDK and
 * reads the bidder token once. The getters give the activity, IDs and token to FacebookMediator
 * and FacebookNativeMediator. CreateBidder returns a FacebookMediator for the stored slot ID on
 * every call. AddInterstitialBidders adds a native bidder only for NATIVE or ANY requests, and
 * only when a non-empty native ID was passed in.
 */
package com.elravo.giads.mediators.facebook;

import android.app.Activity;

import com.elravo.giads.GIAds;
import com.elravo.giads.Integration;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.RewardedBidder;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.BidderTokenProvider;

/**
 * The Audience Network: rewarded videos are bought by bidding with the device's bidder token
 * (FacebookMediator), native ads are loaded for the native placement (FacebookNativeMediator).
 */
public class FacebookIntegration implements Integration {
    private final Activity mActivity;
    private final String mAppID;
    private final String mSlotID;
    private final String mNativeID;
    /**
     * Read once in the constructor and never changed afterwards, because the field is final.
     */
    private final String mBidderToken;

    public FacebookIntegration(GIAds ads, Activity activity, String appId, String slotId, String interstitialId, String nativeId, String bannerId) {
        mActivity = activity;
        mAppID = appId;
        mSlotID = slotId;
        mNativeID = nativeId;
        // The SDK is initialized before the token is requested, so the token call runs against an
        // initialized SDK.
        AudienceNetworkAds.initialize(activity);
        mBidderToken = BidderTokenProvider.getBidderToken(activity);
    }

    public Activity GetActivity() {
        return mActivity;
    }

    public String GetAppID() {
        return mAppID;
    }

    public String GetSlotID() {
        return mSlotID;
    }

    public String GetBidderToken() {
        return mBidderToken;
    }

    @Override
    public String GetKey() {
        // The app ID serves as this integration's key.
        return mAppID;
    }

    @Override
    public RewardedBidder CreateBidder(AdsSlot slot, String pool) {
        return new FacebookMediator(mSlotID);
    }

    @Override
    public void AddInterstitialBidders(String gameSlot, AdsSlotInterstitial slot, AdsInterstitialType type) {
        if ((type == AdsInterstitialType.NATIVE || type == AdsInterstitialType.ANY) && mNativeID != null && !mNativeID.isEmpty())
            slot.AddBidder(new FacebookNativeMediator(this, mNativeID));
    }
}
