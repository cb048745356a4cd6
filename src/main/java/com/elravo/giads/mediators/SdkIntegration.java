package com.elravo.giads.mediators;

import android.app.Activity;

import com.elravo.giads.GIAds;
import com.elravo.giads.Integration;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giservices.utils.GILogger;

/**
 * The shared part of the networks whose SDK loads and shows a rewarded video: it keeps whether a
 * video is loaded, tells the shown video's listener and GIAds how it went, and loads the next.
 */
public abstract class SdkIntegration implements Integration, ExternalNetwork {
    protected final GIAds ads;
    protected final Activity activity;
    protected final String appId;
    protected final String placement;
    private volatile boolean loaded;
    private AdsDisplayListener listener;
    private AdsDisplayer displayer;
    private boolean rewarded;

    protected SdkIntegration(GIAds ads, Activity activity, String appId, String placement) {
        this.ads = ads;
        this.activity = activity;
        this.appId = appId;
        this.placement = placement;
    }

    /** Asks the SDK for the next video; the SDK's answer comes to OnLoaded or OnLoadFailed. */
    protected abstract void Load();

    /** Shows the loaded video; the SDK's answers come to OnShowStarted, OnRewarded, OnShowEnded and OnShowFailed. */
    protected abstract void Show(Activity activity);

    @Override
    public String GetKey() {
        return appId;
    }

    @Override
    public String GetPlacement() {
        return placement;
    }

    @Override
    public boolean IsVideoPrepared() {
        return loaded;
    }

    @Override
    public void OnInternetAvailable() {
        if (!loaded) Load();
    }

    @Override
    public void OnNewSession() {
        if (!loaded) Load();
    }

    @Override
    public void ShowVideo(final Activity activity, AdsDisplayListener listener, AdsDisplayer displayer) {
        if (!loaded) {
            listener.OnVideoFailed("Video is not prepared for displayer");
            ads.DisplayerFinished(displayer, false, false);
            return;
        }
        this.listener = listener;
        this.displayer = displayer;
        loaded = false;
        rewarded = false;
        activity.runOnUiThread(() -> Show(activity));
    }

    protected void OnLoaded() {
        loaded = true;
    }

    protected void OnLoadFailed(String reason) {
        GILogger.d(GetNetwork() + " failed to load: " + reason);
        loaded = false;
    }

    protected void OnShowStarted() {
        if (listener != null) listener.OnVideoStarted();
    }

    protected void OnRewarded() {
        rewarded = true;
    }

    protected void OnShowEnded() {
        if (listener != null) {
            if (rewarded) listener.OnVideoFinished();
            else listener.OnVideoCancelled();
            ads.DisplayerFinished(displayer, rewarded, false);
        }
        listener = null;
        displayer = null;
        Load();
    }

    protected void OnShowFailed(String reason) {
        if (listener != null) {
            listener.OnVideoFailed(reason);
            ads.DisplayerFinished(displayer, false, false);
        }
        listener = null;
        displayer = null;
        Load();
    }
}
