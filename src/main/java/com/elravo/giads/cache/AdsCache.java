/*
 * Each ad kind holds one displayer, a failed flag and a store time, all guarded by the instance
 * lock. When CACHE_ENABLED or CACHE_INTER_ENABLED is off, the matching Cache call stores nothing.
 * The getters drop expired displayers lazily: a video when MAX_CACHE_TIME seconds have passed or
 * its displayer reports out of time, an interstitial only when MAX_INTER_CACHE_TIME has passed.
 * Getters and shown calls leave the failed flags alone.
 */
package com.elravo.giads.cache;

import com.elravo.giads.GIAds;
import com.elravo.giads.interstitial.AdsDisplayerInterstitial;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giservices.settings.AdsSettings;

/**
 * The last default-pool result of each ad kind: a prepared displayer, kept until shown or
 * MAX_CACHE_TIME old, or a failure, kept until ClearResults so that requests meanwhile fail at once.
 */
public class AdsCache {
    private AdsDisplayer video;
    private boolean videoFailed;
    private long videoTime;

    private AdsDisplayerInterstitial interstitial;
    private boolean interstitialFailed;
    private long interstitialTime;

    public AdsCache(GIAds ads) {
    }

    /**
     * True while fewer than maxSeconds seconds have passed. Example: stored at 10000 ms with a 60
     * s limit, a check at 69999 ms is fresh and one at 70000 ms is stale.
     */
    private static boolean Fresh(long time, long maxSeconds) {
        return System.currentTimeMillis() - time < maxSeconds * 1000;
    }

    public synchronized void CacheVideo(boolean failed, AdsDisplayer displayer) {
        if (!AdsSettings.CACHE_ENABLED) return;
        // Flag and displayer are stored together as given, and each call restarts the age clock.
        videoFailed = failed;
        video = displayer;
        videoTime = System.currentTimeMillis();
    }

    public synchronized boolean IsVideoFailed() {
        return videoFailed;
    }

    public synchronized AdsDisplayer GetCachedVideo() {
        if (video != null && (!Fresh(videoTime, AdsSettings.MAX_CACHE_TIME) || video.IsOutofTime())) video = null;
        return video;
    }

    /**
     * Only clears when the shown displayer is the cached one, so showing a displayer obtained
     * elsewhere leaves the cache as it was.
     */
    public synchronized void OnVideoShown(AdsDisplayer displayer) {
        if (video == displayer) video = null;
    }

    public synchronized void CacheInterstitial(boolean failed, AdsDisplayerInterstitial displayer) {
        if (!AdsSettings.CACHE_INTER_ENABLED) return;
        interstitialFailed = failed;
        interstitial = displayer;
        interstitialTime = System.currentTimeMillis();
    }

    public synchronized boolean IsInterstitialFailed() {
        return interstitialFailed;
    }

    public synchronized AdsDisplayerInterstitial GetCachedInterstitial() {
        if (interstitial != null && !Fresh(interstitialTime, AdsSettings.MAX_INTER_CACHE_TIME)) interstitial = null;
        return interstitial;
    }

    /**
     * Unlike the video, clears whatever interstitial is cached without checking which one was
     * shown.
     */
    public synchronized void OnInterstitialShown() {
        interstitial = null;
    }

    public synchronized void ClearResults() {
        videoFailed = false;
        interstitialFailed = false;
    }

    public synchronized void ClearDisplayers() {
        video = null;
        interstitial = null;
    }
}
