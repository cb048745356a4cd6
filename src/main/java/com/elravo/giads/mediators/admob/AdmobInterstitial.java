/*
 * Loads and shows full-screen interstitial ads for one ad unit key, and turns each paid impression
 * into two analytics events. RegetInterstitial starts a load on the UI thread only while nothing
 * is loaded or loading. The load callback stores the ad, attaches the show and revenue callbacks,
 * and updates mInterstitialLoading and mInterstitialLoaded. ShowInterstitial stores the listener
 * and displayer that those show callbacks use later, then shows the stored ad. Dismissal notifies
 * the listener and starts the next load, so the instance refills itself after every show.
 * ShowInterstitial needs a finished load, because it calls show on mInterstitialAd without
 * checking it.
 */
package com.elravo.giads.mediators.admob;

import android.app.Activity;

import com.elravo.giads.GIAds;
import com.elravo.giads.interstitial.AdsDisplayInterstitialListener;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.utils.GILogger;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AdmobInterstitial {

    /**
     * Set only by a successful load and replaced by each later successful load.
     */
    private InterstitialAd mInterstitialAd;
    private String mInterstitialKey;
    private boolean mInterstitialLoaded;
    private boolean mInterstitialLoading;
    private String mPool;
    private GIAds mAds;
    /**
     * Stays null until the first load failure, then holds the last failure's error-code name, or
     * "UNKNOWN" for any other code.
     */
    private String mInterstitialAdFailedReason;


    /**
     * Set by ShowInterstitial and cleared on dismissal, so a listener gets at most one
     * OnInterstitialFinished.
     */
    private AdsDisplayInterstitialListener mInterstitialListener;



    private AdmobDisplayerInterstitial mInterstitialDisplayer;


    /**
     * Both flags start false, so the first RegetInterstitial or OnResume call starts a load.
     */
    public AdmobInterstitial(String pool, GIAds ads, String theInterstitialKey) {
        mPool = pool;
        mAds = ads;
        mInterstitialKey = theInterstitialKey;
        mInterstitialLoaded = false;
        mInterstitialLoading = false;
    }


    public String GetPlacement() {
        return mInterstitialKey;
    }

    public String GetPool() {
        return mPool;
    }

    public String GetAdFailedReason() {
        return mInterstitialAdFailedReason;
    }


    public void RegetInterstitial(final Activity theActivity) {

        GILogger.d("Admob trying to load interstitial " + GetPool());

        // The flags are left unchanged here, so with an empty key IsNotReadyNotLoading stays true
        // and every OnResume retries and returns at this point.
        if ((mInterstitialKey == null) || (mInterstitialKey.equals(""))) {
            GILogger.d("Admob interstitial key fail");
            return;
        }


        if (IsNotReadyNotLoading()) {
            // The flag is set before the work is posted to the UI thread, so a second call made
            // before the runnable runs sees a load in progress and does not start another one.
            mInterstitialLoading = true;

            theActivity.runOnUiThread(() -> {


                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(theActivity, mInterstitialKey, adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                GILogger.d("onAdLoaded");
                                mInterstitialAd = interstitialAd;
                                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        GILogger.d("onAdShowedFullScreenContent");
                                        // The displayer is reported as finished as soon as the ad is shown
                                        if (mInterstitialListener != null){
                                            mInterstitialListener.OnInterstitialStarted();
                                            mAds.DisplayerInterstitialFinished(mInterstitialDisplayer, true, false);
                                        }
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        GILogger.d("onAdDismissedFullScreenContent");
                                        if (mInterstitialListener != null) {
                                            mInterstitialListener.OnInterstitialFinished();
                                            mInterstitialListener = null;
                                        }
                                        // ShowInterstitial has already cleared mInterstitialLoaded
                                        // and no load is running, so the guard passes and a new ad
                                        // starts loading right after dismissal.
                                        RegetInterstitial(theActivity);
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        GILogger.d("onAdFailedToShowFullScreenContent");
                                        if (mInterstitialListener != null) {
                                            mInterstitialListener.OnInterstitialFailed(adError.getMessage());
                                            mAds.DisplayerInterstitialFinished(mInterstitialDisplayer, false, false);
                                            mInterstitialListener = null;
                                        }
                                        // ShowInterstitial has cleared mInterstitialLoaded, so the
                                        // next ad starts loading as after a dismissal.
                                        RegetInterstitial(theActivity);
                                    }
                                });

                                mInterstitialAd.setOnPaidEventListener(value -> {

                                    // English symbols and the "0" pattern give a dot separator
                                    // with no grouping, and the large fraction limit keeps every
                                    // digit: 1234500 micros becomes 1.2345 and formats as
                                    // "1.2345".
                                    DecimalFormat decimalFormat = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                                    decimalFormat.setMaximumFractionDigits(340); //340 = DecimalFormat.DOUBLE_FRACTION_DIGITS
                                    double valueInUSD = value.getValueMicros() / 1000000.0;
                                    String formattedValue = decimalFormat.format(valueInUSD);

                                    // The mediation adapter class that served the ad is recorded
                                    // as the network.
                                    String network = mInterstitialAd.getResponseInfo().getMediationAdapterClassName();

                                    // The same fields are recorded under two event names, so each
                                    // paid callback produces both a paid_ad_impression and an
                                    // ad_impression event.
                                    mAds.GetServices().RecordInnerEvent(new AdsEvent("paid_ad_impression", true)
                                            .With("valuemicros", String.valueOf(value.getValueMicros()))
                                            .With("value", formattedValue)
                                            .With("currency", value.getCurrencyCode())
                                            .With("precision", String.valueOf(value.getPrecisionType()))
                                            .With("adunitid", mInterstitialKey)
                                            .With("network", network));

                                    mAds.GetServices().RecordInnerEvent(new AdsEvent("ad_impression", true)
                                            .With("valuemicros", String.valueOf(value.getValueMicros()))
                                            .With("value", formattedValue)
                                            .With("currency", value.getCurrencyCode())
                                            .With("precision", String.valueOf(value.getPrecisionType()))
                                            .With("adunitid", mInterstitialKey)
                                            .With("network", network));

                                });


                                // The ready flag is set only after both callbacks are attached,
                                // and clearing the loading flag lets the next reload pass the
                                // guard.
                                mInterstitialLoaded = true;
                                mInterstitialLoading = false;
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // A code outside the four matched ones keeps "unknown" for the log
                                // and "UNKNOWN" as the stored reason.
                                String error = "unknown";
                                mInterstitialAdFailedReason = "UNKNOWN";
                                if (loadAdError.getCode() == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                                    error = "AdRequest.ERROR_CODE_INTERNAL_ERROR - Something happened internally; for instance, an invalid response was received from the ad server";
                                    mInterstitialAdFailedReason = "AdRequest.ERROR_CODE_INTERNAL_ERROR";
                                } else if (loadAdError.getCode() == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                                    error = "AdRequest.ERROR_CODE_INVALID_REQUEST - The ad request was invalid; for instance, the ad unit ID was incorrect";
                                    mInterstitialAdFailedReason = "AdRequest.ERROR_CODE_INVALID_REQUEST";
                                } else if (loadAdError.getCode() == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                                    error = "AdRequest.ERROR_CODE_NETWORK_ERROR - The ad request was unsuccessful due to network connectivity";
                                    mInterstitialAdFailedReason = "AdRequest.ERROR_CODE_NETWORK_ERROR";
                                } else if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                                    error = "AdRequest.ERROR_CODE_NO_FILL - The ad request was successful, but no ad was returned due to lack of ad inventory";
                                    mInterstitialAdFailedReason = "AdRequest.ERROR_CODE_NO_FILL";
                                }

                                GILogger.d("onAdFailedToLoad: " + loadAdError.getCode() + ": " + error + " (" + loadAdError.getMessage() + ")");
                                // Clearing both flags makes IsNotReadyNotLoading true, so the next
                                // OnResume or RegetInterstitial call retries the load.
                                mInterstitialLoaded = false;
                                mInterstitialLoading = false;
                            }
                        });


            });
        }

    }

    public void ShowInterstitial(final Activity theActivity, AdsDisplayInterstitialListener theListener, AdmobDisplayerInterstitial displayer) {

        // The listener and displayer are stored before the show is posted, so the show callbacks
        // attached at load time find them.
        mInterstitialListener = theListener;

        mInterstitialDisplayer = displayer;


        theActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInterstitialAd.show(theActivity);
                // The ready flag is cleared right after show, so IsInterstitialReady reports false
                // while the ad is on screen.
                mInterstitialLoaded = false;

                GILogger.d("Shown for placement: " + mInterstitialKey + " / " + mInterstitialAd.getAdUnitId());
            }
        });
    }



    public boolean IsInterstitialReady() {
        return mInterstitialLoaded;
    }

    public boolean IsInterstitialLoading() {
        return mInterstitialLoading;
    }

    /**
     * True only in the idle state, where neither an ad is held nor a load is pending.
     */
    public boolean IsNotReadyNotLoading() { return ((mInterstitialLoaded == false) && (mInterstitialLoading == false)); }


    /**
     * Starts a load only from the idle state, so resuming while an ad is ready or loading does
     * nothing.
     */
    public void OnResume(final Activity activity) {

        if ((mInterstitialLoading == false) && (mInterstitialLoaded == false)) {
            RegetInterstitial(activity);
        }
    }


    /**
     * Uses the same empty-or-null key check as RegetInterstitial, so a unit that cannot bid also
     * never loads.
     */
    public boolean CanBid(){
        if ((mInterstitialKey == null)||(mInterstitialKey.equals(""))) {
            return false;
        } else return true;
    }


}
