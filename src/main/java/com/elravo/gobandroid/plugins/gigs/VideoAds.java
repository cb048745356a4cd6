/*
 * Drives rewarded-video loading and display through GIAds and reports each outcome to the caller's
 * resolver. It keeps a prepare-in-progress flag, a display-in-progress flag, the last prepared
 * displayer and a list of waiting resolvers. Prepare stashes resolvers until OnRequestCompleted or
 * OnRequestFailed; show stashes one until a finish, fail or cancel callback. Every callback clears
 * its flag and resolves all stashed resolvers with one result.
 */
package com.elravo.gobandroid.plugins.gigs;

import android.app.Activity;
import android.util.Log;

import com.elravo.giads.GIAds;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsRequestListener;
import com.elravo.gobandroid.plugins.interop.Error;
import com.elravo.gobandroid.plugins.interop.IHandlerRegistry.IResolverOut;
import com.elravo.gobandroid.plugins.interop.Result;

import java.util.ArrayList;

public class VideoAds implements AdsRequestListener, AdsDisplayListener {
    private static final String TAG = "GIGSPlugin";

    private final Activity activity;
    private final GIAds ads;

    /**
     * Null until a prepare succeeds; set back to null after each display ends or a prepare fails,
     * so each prepared ad is shown at most once.
     */
    private AdsDisplayer adsDisplayer;

    private boolean preparingVideoAd;
    private boolean displayingVideoAd;

    /**
     * Each operation rejects the other while its flag is set, so the list holds either prepare
     * waiters or one show waiter, never both.
     */
    private final ArrayList<IResolverOut<Result<Object, Error>>> resolvers;

    VideoAds(Activity activity, GIAds ads) {
        this.activity = activity;
        this.ads = ads;
        this.resolvers = new ArrayList<>();
    }

    /**
     * Loads video ads.
     */
    void PrepareRewardedVideo(IResolverOut<Result<Object, Error>> resolver) {
        Log.d(TAG, "VideoAds:PrepareRewardedVideo");

        // If there is a preparing in progress. Add resolver to the resolvers' list and return.
        if (this.preparingVideoAd) {
            // Joins the prepare already running: for example, two calls before completion stash
            // resolvers A and B, and OnRequestCompleted resolves both with Ok.
            this.stashResolver(resolver);
            return;
        }

        // A video ad is already being displayed.
        if (this.displayingVideoAd) {
            resolver.resolve(Result.Err(new Error(1000, "Video is presenting.")));
            return;
        }

        // An ad is already prepared and not expired.
        if (adsDisplayer != null && !adsDisplayer.IsOutofTime()) {
            // Resolved at once without stashing, since a usable ad already exists.
            resolver.resolve(Result.Ok());
            return;
        }

        // Flag and resolver are set before PrepareVideo, so a callback that arrives during that
        // call finds them in place.
        preparingVideoAd = true;

        stashResolver(resolver);
        ads.PrepareVideo(this);
    }

    /**
     * Presents ready video ad.
     * This method should never be called without preparation.
     */
    void ShowRewardedVideo(
        RewardedVideoContext args,
        IResolverOut<Result<Object, Error>> resolver)
    {
        Log.d(TAG, "VideoAds:ShowRewardedVideo");

        // If we are already preparing video - present is rejected.
        if (preparingVideoAd) {
            resolver.resolve(Result.Err(new Error(1000, "Video is preparing.")));
            return;
        }

        // A video ad is already being displayed.
        if (this.displayingVideoAd) {
            resolver.resolve(Result.Err(new Error(1000, "Video is presenting.")));
            return;
        }

        // There is no ready displayer.
        if (adsDisplayer == null || adsDisplayer.IsOutofTime()) {
            resolver.resolve(Result.Err(new Error(1000, "No video available")));
            return;
        }

        // Marks display before ShowVideo, so a second show or a prepare is rejected until a
        // display callback clears the flag.
        displayingVideoAd = true;

        stashResolver(resolver);
        ads.ShowVideo(args.slot, this.activity, this.adsDisplayer, this, args.customParams);
    }


    /** AdsRequestListener **/

    @Override
    public void OnRequestCompleted(AdsDisplayer adsDisplayer) {
        Log.d(TAG, "VideoAds:OnRequestCompleted");

        // The new displayer is stored before resolvers run, so a resolver that calls
        // ShowRewardedVideo at once can use it.
        this.adsDisplayer = adsDisplayer;
        this.preparingVideoAd = false;

        Result<Object, Error> result = Result.Ok();

        for (IResolverOut<Result<Object, Error>> resolver : takeResolvers()) {
            resolver.resolve(result);
        }
    }

    @Override
    public void OnRequestFailed(String error) {
        Log.d(TAG, "VideoAds:OnRequestFailed");

        // Any older displayer is dropped too, so after a failed prepare ShowRewardedVideo reports
        // no video.
        this.adsDisplayer = null;
        this.preparingVideoAd = false;

        // The SDK's error text is folded into the message; all errors in this class use code 1000.
        Result<Object, Error> result = Result.Err(new Error(
            1000,
            String.format("Unable to prepare: %s", error)
        ));

        for (IResolverOut<Result<Object, Error>> resolver : takeResolvers()) {
            resolver.resolve(result);
        }
    }


    /** AdsDisplayListener **/

    @Override
    public void OnVideoStarted() {
        Log.d(TAG, "VideoAds:OnVideoStarted");
    }

    @Override
    public void OnVideoFinished() {
        Log.d(TAG, "VideoAds:OnVideoFinished");

        this.adsDisplayer = null;
        this.displayingVideoAd = false;

        Result<Object, Error> result = Result.Ok();

        for (IResolverOut<Result<Object, Error>> resolver : takeResolvers()) {
            resolver.resolve(result);
        }
    }

    @Override
    public void OnVideoFailed(String error) {
        Log.d(TAG, String.format("VideoAds:OnVideoFailed error:%s", error));

        this.adsDisplayer = null;
        this.displayingVideoAd = false;

        Result<Object, Error> result = Result.Err(new Error(
            1000,
            String.format("Unable to present: %s", error)
        ));

        for (IResolverOut<Result<Object, Error>> resolver : takeResolvers()) {
            resolver.resolve(result);
        }
    }

    @Override
    public void OnVideoCancelled() {
        Log.d(TAG, "VideoAds:OnVideoCancelled");

        this.adsDisplayer = null;
        this.displayingVideoAd = false;

        Result<Object, Error> result = Result.Err(new Error(
            1000,
            "Present canceled."
        ));

        for (IResolverOut<Result<Object, Error>> resolver : takeResolvers()) {
            resolver.resolve(result);
        }
    }

    private void stashResolver(IResolverOut<Result<Object, Error>> resolver) {
        synchronized (resolvers) {
            resolvers.add(resolver);
        }
    }

    /**
     * Copies and clears the list under the lock, then callers resolve outside it, so a resolver
     * that calls prepare again adds to the fresh list, not the one being iterated.
     */
    private ArrayList<IResolverOut<Result<Object, Error>>> takeResolvers() {
        synchronized (resolvers) {
            ArrayList<IResolverOut<Result<Object, Error>>> result = new ArrayList<>(resolvers);
            resolvers.clear();

            return result;
        }
    }
}
