/*
 * Shows a rewarded in-house ad from files that the mediator's InhouseVideoCache has already
 * prepared. RequestVideo succeeds only when the cache is ready. ShowVideo keeps the GIAds,
 * listener and context, launches GIInhouseActivity in mode 0 with paths into the app cache
 * directory, and records the show on every InhouseMediator that GIAds knows. OnActivityResult maps
 * the activity's result to one listener callback, reports it through DisplayerFinished, and resets
 * the cache so the next ad starts loading. Ad and file ids are read from the cache at call time,
 * so they change after a reset.
 */
package com.elravo.giads.mediators.gi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elravo.giads.GIAds;
import com.elravo.giads.Integration;
import com.elravo.giads.RequestCallback;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.RewardedBidder;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.utils.GILogger;

public class InhouseRewardedDisplayer implements AdsDisplayer {
    private AdsSlot slot;
    private String adId;
    private String fid;
    private GIAds ads;
    private InhouseMediator mediator;
    private AdsDisplayListener listener;
    private Context context;
    private RewardedBidder bidder;

    public InhouseRewardedDisplayer(
                               String adId,
                               String fid,
                               AdsSlot slot,
                               RewardedBidder bidder,
                               InhouseMediator parent) {
        this.adId = adId;
        this.fid = fid;
        this.mediator = parent;
        this.slot = slot;
        this.bidder = bidder;
    }

    @Override
    public String GetAdID() {
        // Falls back to an empty string when the cache has no id; the cache's getId prefers the
        // bid's cached URL over the video id.
        return this.mediator.getCache().getId() == null ? "" : this.mediator.getCache().getId();

    }

    @Override
    public RewardedBidder GetBidder() {
        return this.bidder;
    }

    @Override
    public String GetFID() {
        return this.mediator.getCache().getAdDirectory() == null ? "" : this.mediator.getCache().getAdDirectory();
    }

    @Override
    public AdsSlot GetSlot() {
        return slot;
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent intent) {
        // ads and listener are set only in ShowVideo, so a result before any show is ignored.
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

                // A null intent or a missing extra reads as 0: not clicked, and the reward path
                // becomes a cancel with completed false.
                clicked = givenClick == 1;
                if (given == 1) {
                    listener.OnVideoFinished();
                } else {
                    listener.OnVideoCancelled();
                    completed = false;
                }
            } else {
                GILogger.d("Result code is non-ok: " + resultCode + " so video failed");
                // A back-out (RESULT_CANCELED) is a cancel; every other non-OK code is reported as
                // a failure.
                if (resultCode == Activity.RESULT_CANCELED) {
                    listener.OnVideoCancelled();
                } else {
                    listener.OnVideoFailed("Failed due to some technical issues");
                }
                completed = false;
            }

            ads.DisplayerFinished(this, completed, clicked);
            mediator.getCache().reset();
        }
    }

    @Override
    public void RequestVideo(Context context, final RequestCallback requestCallback) {
        // No loading happens here; readiness depends entirely on the cache's earlier prepare.
        if (mediator.getCache().isReady())
        {
            requestCallback.OnRequestCompleted();
            return;
        }

        requestCallback.OnRequestFailed("Video is not prepared for displayer");
    }

    @Override
    public void ShowVideo(final GIAds ads, final Activity activity, AdsDisplayListener adsDisplayListener) {
        this.ads = ads;
        this.listener = adsDisplayListener;
        this.context = activity;
        Intent i = new Intent(this.context, GIInhouseActivity.class);
        i.putExtra("gi_video_url", this.context.getCacheDir().getAbsolutePath() + "/" + mediator.getCache().getVideoId() + ".mp4");
        i.putExtra("gi_final_url", "file://" + this.context.getCacheDir().getAbsolutePath() + "/" + mediator.getCache().getAdDirectory() + "/index.html");
        i.putExtra("gi_meta_url", this.context.getCacheDir().getAbsolutePath() + "/" + mediator.getCache().getAdDirectory() + "/meta.json");
        i.putExtra("gi_ad_id", mediator.getCache().getVideoId());
        i.putExtra("gi_app_id", this.ads.GetProjectID());
        i.putExtra("gi_ad_mode", 0);

        activity.startActivityForResult(i, AdsSettings.GI_REQUEST_CODE);

        // Every registered InhouseMediator, not only this one, records the show under the cache's
        // stored id. That id is the cached URL if the bid gave one, else the base request.
        for (Integration loader: this.ads.GetIntegrations()) {
            if (loader instanceof InhouseMediator)
            {
                InhouseMediator med = ((InhouseMediator) loader);
                med.recordShow(mediator.getCache().getStoredId());
            }
        }
        this.listener.OnVideoStarted();
    }

    @Override
    public boolean IsOutofTime() {
        return false;
    }

    @Override
    public boolean IsVideoPrepared() {
        return false;
    }

    @Override
    public String GetPlacement() {
        return "";
    }
}
