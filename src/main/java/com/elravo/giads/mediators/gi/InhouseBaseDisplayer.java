/*
 * Displays an in-house ad given as a URL rather than a cached video. Nothing is preloaded, so
 * RequestVideo succeeds at once, and ShowVideo launches GIInhouseActivity in mode 2 with the URL
 * and an ad id. ShowVideo also stores the GIAds, listener and context that OnActivityResult later
 * needs, and records a show under showKey on the owning mediator. When the activity returns with
 * GI_REQUEST_CODE, its result extras become a listener callback, which is reported to GIAds
 * through DisplayerFinished, and the mediator's cache is reset.
 */
package com.elravo.giads.mediators.gi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elravo.giads.GIAds;
import com.elravo.giads.RequestCallback;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.RewardedBidder;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.utils.GILogger;

public class InhouseBaseDisplayer implements AdsDisplayer {
    protected String url;
    protected String showKey;
    protected InhouseMediator mediator;
    protected AdsDisplayListener listener;
    protected Context context;
    protected GIAds ads;
    protected AdsSlot slot;
    protected RewardedBidder bidder;

    @Override
    public String GetAdID() {
        // A non-empty showKey wins; otherwise the URL stands in, cut to 32 characters, so url must
        // be non-null whenever showKey is null or empty. A 50-character URL yields its first 32
        // characters; a 20-character one is returned whole.
        if (this.showKey != null && !this.showKey.isEmpty()) {
            return this.showKey;
        }

        if (this.url.length() <= 32) return this.url;
        return this.url.substring(0, 32);
    }

    @Override
    public String GetFID() {
        return "";
    }

    public InhouseBaseDisplayer(InhouseMediator mediator, String url, AdsSlot slot, RewardedBidder bidder, String showKey) {
        this.mediator = mediator;
        this.url = url;
        this.slot = slot;
        this.bidder = bidder;
        this.showKey = showKey;
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent intent) {
        // ads is only set by ShowVideo, so results arriving before any show are ignored; listener
        // is set in the same call.
        if (requestCode == AdsSettings.GI_REQUEST_CODE && ads != null) {
            boolean completed = true;
            boolean clicked = false;

            if (resultCode == Activity.RESULT_OK) {
                GILogger.d("Result code is OK, getting data");
                int given = 0;
                int givenClick = 0;
                if (intent != null) {
                    given = intent.getIntExtra("give_reward", 0);
                }

                if (intent != null) {
                    givenClick = intent.getIntExtra("give_clicked", 0);
                }

                GILogger.d("Give result: " + given);
                GILogger.d("Click result: " + givenClick);

                // Only an extra equal to 1 counts. A missing extra or a null intent reads as 0,
                // which means not clicked and, for the reward, a cancel.
                clicked = (givenClick == 1);
                if (given == 1) {
                    listener.OnVideoFinished();
                } else {
                    listener.OnVideoCancelled();
                    completed = false;
                }
            } else {
                GILogger.d("Result code is non-ok: " + resultCode + " so video failed");
                // RESULT_CANCELED is reported as a cancel; any other non-OK code is reported as a
                // failure.
                if (resultCode == Activity.RESULT_CANCELED) {
                    listener.OnVideoCancelled();
                } else {
                    listener.OnVideoFailed("Failed due to some technical issues");
                }
                completed = false;
            }

            ads.DisplayerFinished(this, completed, clicked);
            // Resetting the shared cache also starts preparing the next ad.
            mediator.getCache().reset();
        }
    }

    @Override
    public void RequestVideo(Context context, final RequestCallback requestCallback) {
        // Completes synchronously with no loading, since nothing is cached for a URL ad.
        requestCallback.OnRequestCompleted();
    }

    @Override
    public void ShowVideo(final GIAds ads, final Activity activity, AdsDisplayListener adsDisplayListener) {
        this.ads = ads;
        this.listener = adsDisplayListener;
        this.context = activity;
        Intent i = new Intent(this.context, GIInhouseActivity.class);
        i.putExtra("gi_final_url", this.url);
        i.putExtra("gi_ad_id", this.GetAdID());
        i.putExtra("gi_app_id", this.ads.GetProjectID());
        i.putExtra("gi_ad_mode", 2);
        activity.startActivityForResult(i, AdsSettings.GI_REQUEST_CODE);

        this.mediator.recordShow(this.showKey);
        listener.OnVideoStarted();
    }

    public boolean IsVideoPrepared() {
        return true;
    }

    @Override
    public boolean IsOutofTime() {
        return false;
    }

    @Override
    public String GetPlacement() {
        return "";
    }

    @Override
    public RewardedBidder GetBidder() {
        return this.bidder;
    }

    @Override
    public AdsSlot GetSlot() {
        return this.slot;
    }
}
