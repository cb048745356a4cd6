/*
 * Manages in-house ads for GIAds: it owns an InhouseVideoCache that preloads the next ad, and
 * keeps show counters in the SharedPreferences file AdsSettings.SHARED_FILE. Lifecycle hooks
 * (internet available, new session, loading enabled) and prepare() ask the cache to load only when
 * it is not ready. Displayers call recordShow after starting an ad and getCache().reset() after it
 * ends. Each id has two counters: a gi_shows_ key, zeroed whenever the stored gi_show_day differs
 * from today, and a global_shows_ key, which is never zeroed here. Seven of the Integration hooks
 * have empty bodies.
 */
package com.elravo.giads.mediators.gi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elravo.giads.GIAds;
import com.elravo.giads.Integration;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.RewardedBidder;
import com.elravo.giads.timers.AdPlacementStrategy;
import com.elravo.giads.video.VideoStatus;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.utils.GILogger;

import java.util.Calendar;
import java.util.Map;

public class InhouseMediator implements Integration {
    private String adId;
    private VideoStatus videoState;
    private GIAds ads;
    private InhouseVideoCache cache;
    private Activity activity;


    public InhouseMediator(Activity activity, String adId, GIAds parent) {
        this.adId = adId;
        this.activity = activity;
        this.videoState = VideoStatus.HAS_VIDEO;
        // ads is assigned before the cache is built, because the cache starts preparing in its
        // constructor and its bid callback reads getAds().
        this.ads = parent;
        this.cache = new InhouseVideoCache(this);
        ads.GetTimers().RegisterPlacement(AdsSettings.GI_TIMER_PLACEMENT, AdPlacementStrategy.GI_INHOUSE, null);
    }

    @Override
    public void OnInternetAvailable() {
        if (this.cache.isReady()) return;
        this.cache.prepare();
    }

    @Override
    public void OnNewSession() {
        if (this.cache.isReady()) return;
        this.cache.prepare();
    }

    @Override
    public String GetKey() {
        return this.adId;
    }

    public int getGlobalShows(String id) {
        // With GISettings.TEST_VIDEOS set, counts read as 0 without touching storage; a storage
        // error also yields 0.
        if (GISettings.TEST_VIDEOS) return 0;

        clearStaleShows();
        try {
            SharedPreferences sp = this.activity.getSharedPreferences(AdsSettings.SHARED_FILE, Context.MODE_PRIVATE);
            return sp.getInt("global_shows_" + id, 0);
        } catch (Exception e) {
            GILogger.w("Failed to load wins: " + e.getMessage());
        }
        return 0;
    }

    void clearStaleShows() {
        try {
            SharedPreferences sharedPreferences = this.activity.getSharedPreferences(AdsSettings.SHARED_FILE, Context.MODE_PRIVATE);

            // A missing gi_show_day reads as 0, which never equals a real day, so the first call
            // zeroes any gi_shows_ keys and stamps today.
            int day = sharedPreferences.getInt("gi_show_day", 0);
            if (day != getCurrentDay()) {
                GILogger.d("Should clear view cache");
                SharedPreferences.Editor e = sharedPreferences.edit();
                for (Map.Entry<String, ?> entry: sharedPreferences.getAll().entrySet()) {
                    if (entry.getKey().startsWith("gi_shows_")) {
                        e.putInt(entry.getKey(), 0);
                    }
                }

                e.putInt("gi_show_day", getCurrentDay());
                e.commit();
                GILogger.d("Cleared views");
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void SetDaysSinceInstall(int days) {

    }

    @Override
    public void SetUserIap(boolean iap) {

    }

    @Override
    public void SetUserOrganic(boolean organic) {

    }

    @Override
    public void SetUserCountry(String country) {

    }

    @Override
    public void SetUserID(String ID) {

    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    public GIAds getAds()
    {
        return this.ads;
    }

    public String getAdName() {
        return this.adId;
    }


    public InhouseVideoCache getCache()
    {
        return this.cache;
    }

    public int getCurrentDay()
    {
        Calendar calendar = Calendar.getInstance();
        // Packs year and day of year into one int: day 45 of year Y gives Y*1000+45. DAY_OF_YEAR
        // is at most 366, so distinct days never collide.
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public RewardedBidder CreateBidder(AdsSlot slot, String placementName) {
        // Returns a new bidder keyed by this mediator's ad id; slot and placement name are not
        // used.
        return new GiMediator(this.adId);
    }

    @Override
    public void AddInterstitialBidders(String s, AdsSlotInterstitial adsSlotInterstitial, AdsInterstitialType adsInterstitialType) {

    }

    public void recordShow(String id) {

        // Stale per-day counts are cleared first, so today's first show starts from 0 rather than
        // yesterday's total. For example, gi_shows_X left at 3 from yesterday becomes 0, then 1.
        clearStaleShows();
        try {
            SharedPreferences sharedPreferences = this.activity.getSharedPreferences(AdsSettings.SHARED_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sharedPreferences.edit();
            e.putInt("gi_shows_" + id, sharedPreferences.getInt("gi_shows_" + id, 0) + 1);
            e.putInt("global_shows_" + id, sharedPreferences.getInt("global_shows_" + id, 0) + 1);
            e.putInt("gi_show_day", getCurrentDay());
            e.commit();
        } catch (Exception ex) {
            GILogger.w("Failed to save wins: " + ex.getMessage());
        }
    }

    @Override
    public void SetLoadingEnabled(boolean enabled) {
        // Disabling only stops later prepare calls; a load already running is not stopped here.
        this.cache.setEnabled(enabled);
        if (enabled && !this.cache.isReady()) {
            this.cache.prepare();
        }
    }

    public void prepare() {
        if (!this.cache.isReady()) {
            this.cache.prepare();
        }
    }

    public int getShowCount(String placementName) {

        if (GISettings.TEST_VIDEOS) return 0;
        clearStaleShows();
        try {
            SharedPreferences sp = this.activity.getSharedPreferences(AdsSettings.SHARED_FILE, Context.MODE_PRIVATE);
            return sp.getInt("gi_shows_" + placementName, 0);
        } catch (Exception e) {
            GILogger.w("Failed to load wins: " + e.getMessage());
        }
        return 0;
    }
}
