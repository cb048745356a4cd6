/*
 * Stand-in for the Google Mobile Ads SDK (an ad service): the reward of a watched ad, one unit.
 */
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    public int getAmount() {
        return 1;
    }

    public String getType() {
        return "reward";
    }
}
