/*
 * ShowPreroll first checks that prerolls are enabled and that the stored path names an existing
 * file. If not, the listener hears false at once and is not kept. Otherwise it tells GIAds the
 * preroll was shown and starts the in-house activity in PREROLL mode for a result. The listener
 * stays stored until OnActivityResult sees the preroll request code, so the host activity must
 * forward its results for the listener to hear true.
 */
package com.elravo.giads;

import android.app.Activity;
import android.content.Intent;

import com.elravo.giads.mediators.gi.GIInhouseActivity;
import com.elravo.giads.utils.AdsDisplayMode;
import com.elravo.giservices.settings.AdsSettings;

import java.io.File;

/**
 * The video the server offers to play before the game: kept as a local file, played in the
 * in-house screen, and its end told to the listener.
 */
public class PrerollManager {
    private final GIAds ads;
    private String videoPath;
    private PrerollListener listener;

    /**
     * The activity argument is not stored; ShowPreroll takes the activity to launch from on each
     * call.
     */
    public PrerollManager(GIAds ads, Activity activity) {
        this.ads = ads;
    }

    public void SetPrerollVideo(String path) {
        videoPath = path;
    }

    public boolean IsPrerollAvailable() {
        return AdsSettings.PREROLL_ENABLED && videoPath != null && new File(videoPath).exists();
    }

    public String GetPrerollPath() {
        return videoPath;
    }

    public String GetPrerollName(String path) {
        return path == null ? "" : new File(path).getName();
    }

    public void ShowPreroll(Activity activity, PrerollListener listener) {
        if (!IsPrerollAvailable()) {
            listener.OnPrerollEnded(false);
            return;
        }
        this.listener = listener;
        ads.ShownPreroll(videoPath);
        Intent intent = new Intent(activity, GIInhouseActivity.class);
        intent.putExtra("gi_video_url", videoPath);
        intent.putExtra("gi_ad_mode", AdsDisplayMode.PREROLL.ordinal());
        activity.startActivityForResult(intent, AdsSettings.GI_REQUEST_CODE_PREROLL);
    }

    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        // The end is reported as played whatever resultCode says.
        if (requestCode == AdsSettings.GI_REQUEST_CODE_PREROLL) OnPrerollEnded();
    }

    public void OnPrerollEnded() {
        if (listener == null) return;
        // The field is cleared before the call, so a second end report does nothing and a listener
        // set again from inside the callback is kept.
        PrerollListener ended = listener;
        listener = null;
        ended.OnPrerollEnded(true);
    }
}
