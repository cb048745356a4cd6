/*
 * Drives interstitial ads through a prepare-then-present cycle on a GIAds instance, turning each
 * asynchronous ad callback into Result values for waiting resolvers. Two flags, preparing and
 * presenting, gate the public calls: concurrent prepares share one ad request, while a prepare
 * during a present, or a present during a prepare or another present, is rejected at once with
 * OPERATION_FAILED. Pending resolvers sit in one shared list that each completion or failure
 * callback drains in full. The displayer from a completed request is kept until a present finishes
 * or fails.
 */
package com.elravo.gobandroid.plugins.gigs;

import android.app.Activity;
import android.util.Log;

import com.elravo.giads.GIAds;
import com.elravo.giads.interstitial.AdsDisplayInterstitialListener;
import com.elravo.giads.interstitial.AdsDisplayerInterstitial;
import com.elravo.giads.interstitial.AdsRequestInterstitialListener;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.gobandroid.plugins.interop.Error;
import com.elravo.gobandroid.plugins.interop.IHandlerRegistry.IResolverOut;
import com.elravo.gobandroid.plugins.interop.Result;

import java.util.ArrayList;

public class Interstitials implements AdsRequestInterstitialListener, AdsDisplayInterstitialListener {

    private static final String TAG = "GIGSPlugin";

    /**
     * Holds resolvers of only one operation at a time, because prepare and present each reject the
     * other while it runs; access is guarded by locking on this list.
     */
    private final ArrayList<IResolverOut<Result<Object, Error>>> resolvers;
    /**
     * Set by OnRequestCompleted and cleared on a failed request or after a present ends; a
     * non-null value counts as prepared only when isInterstitialPrepared also agrees.
     */
    private AdsDisplayerInterstitial displayer;
    private Activity activity;
    private GIAds ads;
    /**
     * True from the start of an ad request until OnRequestCompleted or OnRequestFailed.
     */
    private boolean preparing;
    /**
     * True from ShowInterstitial until OnInterstitialFinished or OnInterstitialFailed.
     */
    private boolean presenting;

    /**
     * Creates instance with activity and ads provided
     * @param activity intended activity
     * @param ads ads instance
     */
    Interstitials(Activity activity, GIAds ads) {

        this.activity = activity;
        this.ads = ads;
        this.displayer = null;
        this.resolvers = new ArrayList<>();
        this.preparing = false;
    }

    /**
     * Prepares an interstitial, or queues the resolver while a prepare is running
     * @param resolver request resolver
     */
    void prepare(IResolverOut<Result<Object, Error>> resolver)
    {
        Log.d(TAG, "Interstitials:Prepare");

        // A second prepare joins the running request instead of starting another, so three quick
        // calls produce one request and three resolutions.
        if (preparing)
        {
            Log.d(TAG, "Prepare in progress. Enqueueing request resolver...");
            stashResolver(resolver);
        }
        else if (presenting)
        {
            Log.d(TAG, "Present in progress. Setting request as faulted...");
            resolver.resolve(Result.<Object, Error>Err(
                    new Error(
                            ErrorCodes.OPERATION_FAILED,
                            "Present in progress.")));
        }
        else if(isInterstitialPrepared())
        {
            Log.d(TAG, "Cached interstitial is still prepared. Setting request as succeeded...");
            // A cached, unexpired displayer is reused, so no new request is made.
            resolver.resolve(Result.<Object, Error>Ok());
        }
        else {
            Log.d(TAG, "Starting prepare process...");
            // The flag is set and the resolver stashed before the request, so a callback fired
            // during PrepareInterstitial still finds the resolver and clears the flag.
            preparing = true;
            stashResolver(resolver);
            ads.PrepareInterstitial(AdsSettings.ADS_DEFAULT_INTERSTITIAL, this, AdsInterstitialType.INTERSTITIAL);
        }
    }

    /**
     * Presents the prepared interstitial
     * @param slot the ad slot
     * @param resolver present resolver
     */
    void present(String slot, IResolverOut<Result<Object, Error>> resolver)
    {
        Log.d(TAG, String.format("Interstitials:Present slot:%s", slot));

        // Checks run in order: busy preparing, busy presenting, then nothing ready to show.
        if (preparing)
        {
            Log.d(TAG, "Prepare in progress. Setting request as faulted...");
            resolver.resolve(Result.<Object, Error>Err(
                    new Error(
                            ErrorCodes.OPERATION_FAILED,
                            "Prepare in progress.")));
        }
        else if (presenting)
        {
            Log.d(TAG, "Present in progress. Setting request as faulted...");
            resolver.resolve(Result.<Object, Error>Err(
                    new Error(
                            ErrorCodes.OPERATION_FAILED,
                            "Present in progress.")));
        }
        else if(!isInterstitialPrepared())
        {
            Log.d(TAG, "Interstitial is not prepared.. Setting request as faulted...");
            resolver.resolve(Result.<Object, Error>Err(
                    new Error(
                            ErrorCodes.OPERATION_FAILED,
                            "Interstitial is not prepared.")));
        }
        else {
            Log.d(TAG, "Starting present process...");
            presenting = true;
            // This resolver stays in the list until the display callbacks drain it.
            stashResolver(resolver);
            ads.ShowInterstitial(slot, activity, displayer, this);
        }
    }

    /**
     * Store the resolver into list
     * @param resolver the resolver
     */
    private void stashResolver(IResolverOut<Result<Object, Error>> resolver) {
        // Locks the list because ad callbacks may arrive on a different thread from the prepare
        // and present calls.
        synchronized (resolvers) {
            resolvers.add(resolver);
        }
    }

    /**
     * Takes all stored resolvers and clears the list
     * @return the stored resolvers
     */
    private ArrayList<IResolverOut<Result<Object, Error>>> takeResolvers() {
        ArrayList<IResolverOut<Result<Object, Error>>> result;
        synchronized (resolvers) {
            // Copying and clearing under the lock lets callers resolve outside it, so a resolver
            // that calls prepare again adds to the fresh list rather than altering the list being
            // iterated.
            result = new ArrayList<>(resolvers);
            resolvers.clear();
        }
        return result;
    }

    /**
     * Stores the prepared interstitial and resolves the waiting requests as succeeded
     * @param displayer interstitial
     */
    @Override
    public void OnRequestCompleted(AdsDisplayerInterstitial displayer) {
        Log.d(TAG, String.format("Interstitials:OnRequestCompleted displayer:%s", displayer));
        this.displayer = displayer;
        // The flag is cleared before resolving, so a resolver that calls present right away sees
        // the new displayer and an idle state.
        preparing = false;
        Result<Object, Error> success = Result.Ok();
        for (IResolverOut<Result<Object, Error>> resolver : takeResolvers()) {
            resolver.resolve(success);
        }
    }

    /**
     * Resolves the waiting requests as faulted
     * @param error error message
     */
    @Override
    public void OnRequestFailed(String error) {
        Log.d(TAG, String.format("Interstitials:OnRequestFailed error:%s", error));
        // Dropping the displayer makes a later present fail with "not prepared" and a later
        // prepare issue a new request.
        this.displayer = null;
        preparing = false;
        Result<Object, Error> failure = Result.<Object, Error>Err(
                new Error(
                        ErrorCodes.OPERATION_FAILED,
                        String.format("Unable to prepare: %s", error)));
        for (IResolverOut<Result<Object, Error>> resolver : takeResolvers()) {
            resolver.resolve(failure);
        }
    }

    /**
     * Logs the start of an interstitial
     */
    @Override
    public void OnInterstitialStarted() {
        Log.d(TAG, "Interstitials:OnInterstitialStarted");
    }

    /**
     * Resolve interstitial as finished
     */
    @Override
    public void OnInterstitialFinished() {
        Log.d(TAG, "Interstitials:OnInterstitialFinished");
        // The shown ad is used up, so the next prepare must request a new one.
        this.displayer = null;
        presenting = false;
        Result<Object, Error> success = Result.Ok();
        for (IResolverOut<Result<Object, Error>> resolver : takeResolvers()) {
            resolver.resolve(success);
        }
    }

    /**
     * Resolve interstitial as faulted
     * @param error error message
     */
    @Override
    public void OnInterstitialFailed(String error) {
        Log.d(TAG, String.format("Interstitials:OnInterstitialFailed error:%s", error));
        this.displayer = null;
        presenting = false;
        Result<Object, Error> failure = Result.<Object, Error>Err(
                new Error(
                        ErrorCodes.OPERATION_FAILED,
                        String.format("Unable to present: %s", error)));
        for (IResolverOut<Result<Object, Error>> resolver : takeResolvers()) {
            resolver.resolve(failure);
        }
    }

    /**
     * Checks the presence of displayer to define if interstitial is prepared
     * @return are we prepared?
     */
    private boolean isInterstitialPrepared() {
        // The null check comes first so the displayer methods are only called on a cached
        // instance; an expired ad counts as not prepared.
        return null != displayer && displayer.IsInterstitialPrepared() && !displayer.IsOutofTime();
    }
}
