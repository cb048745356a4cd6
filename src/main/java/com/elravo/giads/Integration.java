package com.elravo.giads;

import android.content.Intent;

import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.RewardedBidder;

/**
 * An ad network that GIAds activated from the settings: it offers bidders for the auctions and
 * hears of the player and the session. A network serves the default pool unless it says more.
 */
public interface Integration {
    String GetKey();

    void SetLoadingEnabled(boolean enabled);

    RewardedBidder CreateBidder(AdsSlot slot, String pool);

    void AddInterstitialBidders(String gameSlot, AdsSlotInterstitial slot, AdsInterstitialType type);

    void OnInternetAvailable();

    void OnNewSession();

    void OnActivityResult(int requestCode, int resultCode, Intent data);

    void SetDaysSinceInstall(int days);

    void SetUserIap(boolean iap);

    void SetUserCountry(String country);

    void SetUserID(String id);

    void SetUserOrganic(boolean organic);

    default boolean SupportsPool(String pool) {
        return pool.isEmpty();
    }

    default void OnBidderAdded() {}
}
