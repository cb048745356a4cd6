/*
 * Stand-in for the Audience Network SDK (an ad service): the events of a rewarded video.
 */
package com.facebook.ads;

public interface RewardedVideoAdListener {
    void onAdLoaded(Ad ad);

    void onError(Ad ad, AdError error);

    void onLoggingImpression(Ad ad);

    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
