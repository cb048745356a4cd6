package com.elravo.giads;

import android.content.Intent;

import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.RewardedBidder;

/**
 * An ad network that GIAds activated from the settings: it offers bidders for the auctions and
 * hears of the player and the session. A network serves the default pool and no interstitials,
 * and ignores what it is told, unless it says more.
 */
public interface Integration {
    String GetKey();

    RewardedBidder CreateBidder(AdsSlot slot, String pool);

    default void SetLoadingEnabled(boolean enabled) {}

    default void AddInterstitialBidders(String gameSlot, AdsSlotInterstitial slot, AdsInterstitialType type) {}

    default void OnInternetAvailable() {}

    default void OnNewSession() {}

    default void OnActivityResult(int requestCode, int resultCode, Intent data) {}

    default void SetDaysSinceInstall(int days) {}

    default void SetUserIap(boolean iap) {}

    default void SetUserCountry(String country) {}

    default void SetUserID(String id) {}

    default void SetUserOrganic(boolean organic) {}

    default boolean SupportsPool(String pool) {
        return pool.isEmpty();
    }

    default void OnBidderAdded() {}
}
