/*
 * Implements the banner displayer contract with one ads SDK banner view per load, reporting each
 * step to the stats object and to the listeners. The expected order is LoadBanner, then ShowBanner
 * after the request listener reports completion, then optionally SetBannerVisibility, and finally
 * HideBanner. mAdView and mGameSlotID are set by LoadBanner and shared by the later calls. The
 * banner size is read from GIAds once, in the constructor, and stays fixed for the life of the
 * instance.
 */
package com.elravo.giads.mediators.admob.banners;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.giads.GIAds;
import com.elravo.giads.banners.AdsBannerDisplayListener;
import com.elravo.giads.banners.AdsBannerDisplayer;
import com.elravo.giads.banners.AdsBannerRequestListener;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.stats.AdsRequestPersonalizedEnum;
import com.elravo.giservices.utils.GILogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class AdmobBannerDisplayer implements AdsBannerDisplayer {

    private AdmobBannerProvider mProvider;
    private GIAds mAds;

    private AdsBannerDisplayListener mDisplayListener;
    private Activity mActivity;
    private AdSize mAdSize;
    private String mBannerKey;
    private String mGameSlotID;
    private AdView mAdView = null;

    public AdmobBannerDisplayer(GIAds gsAds, AdmobBannerProvider admobBannerProvider, Activity activity, String bannerKey) {

        super();

        mProvider = admobBannerProvider;
        mAds = gsAds;
        mActivity = activity;
        mBannerKey = bannerKey;
        // The size is converted once here, so later changes to the GIAds banner size do not affect
        // this displayer.
        mAdSize = ConvertSize(gsAds.GetBannerSize());
        GILogger.d("Converted: " + mAds.GetBannerSize() + " to " + mAdSize + " (width = " + mAdSize.getWidth() + ", height = " + mAdSize.getHeight() + ")");

    }


    /**
     * Both smart names map to the same size, and any unknown string falls back to BANNER; a_size
     * must be non-null because equals is called on it.
     */
    public AdSize ConvertSize(String a_size) {
        if (a_size.equals("BANNER_SMALL")) return AdSize.BANNER;
        if (a_size.equals("BANNER_BIG")) return AdSize.LARGE_BANNER;
        if (a_size.equals("BANNER_RECTANGLE")) return AdSize.MEDIUM_RECTANGLE;
        if ((a_size.equals("BANNER_SMART_BIG")) || (a_size.equals("BANNER_SMART_SMALL"))) return AdSize.SMART_BANNER;

        return AdSize.BANNER;
    }


    @Override
    public void LoadBanner(final String aGameSlotID, final AdsBannerRequestListener theListener) {

        GILogger.d("AdmobBanner: LoadBanner: started");

        try {

            // An existing view is logged and destroyed here; it is then replaced by the new one.
            if (mAdView != null) {
                GILogger.e("AdmobBanner: previously created view wasn't used (forgot to show/hide?)");
                mAdView.destroy();
            }


            mAdView = new AdView(mActivity);
            mAdView.setAdSize(mAdSize);
            // A settings flag switches the unit ID used for every banner this displayer loads.
            if (AdsSettings.TEST_ADMOB_BANNER){
                GILogger.w("AdmobBanner: loading banner with test unit ID, don't forget to turn off in release");
                mAdView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
            }
            else mAdView.setAdUnitId(mBannerKey);


            // Kept for ShowBanner and HideBanner, whose stats calls need the slot but do not
            // receive it as a parameter.
            mGameSlotID = aGameSlotID;

            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    GILogger.d("AdmobBanner onAdLoaded");
                    // Banner loads are reported through the same request stats calls as videos,
                    // with empty extra fields and UNKNOWN personalization.
                    mAds.GetStats().OnRequestVideoCompleted(aGameSlotID, mProvider.GetID(), "", "", AdsRequestPersonalizedEnum.UNKNOWN);
                    theListener.OnRequestCompleted(AdmobBannerDisplayer.this);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    GILogger.d("AdmobBanner onAdFailedToLoad: " + GetErrorCodeDesc(adError.getCode()));
                    // The failure reason is "E " followed by the code, for example "E 3" for code
                    // 3.
                    mAds.GetStats().OnRequestVideoFailed(aGameSlotID, mProvider.GetID(), "E " + adError.getCode(), "", "", AdsRequestPersonalizedEnum.UNKNOWN);
                    theListener.OnRequestFailed("Admob's error code " + adError.getCode());
                }

                @Override
                public void onAdOpened() {
                    GILogger.d("AdmobBanner onAdOpened");

                }

                @Override
                public void onAdClosed() {
                    GILogger.d("AdmobBanner onAdClosed");
                    // Records an event and ends the display through the listener that ShowBanner
                    // set.
                    mAds.GetServices().GetStats().SendEventLegacy(new AdsEvent("banner.click").With("gameslot", aGameSlotID).With("bidder", mProvider.GetID()));
                    if (mDisplayListener != null) {
                        mDisplayListener.OnBannerFinished();
                    }
                    else
                    {
                        GILogger.e("AdmobBanner onAdClosed but there was no listener (banner wasn't showed at all?)");
                    }
                }
            });


            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            // This line is reached only if loadAd did not throw; on an exception the catch reports
            // the failure instead.
            mAds.GetStats().OnRequestVideo(aGameSlotID, mProvider.GetID(), AdsRequestPersonalizedEnum.UNKNOWN);

        } catch (Exception ex) {
            GILogger.e("AdmobBanner: LoadBanner: failed with: " + ex.getMessage());
            // Clearing the view makes GetVisibility fall back to VISIBLE and makes the final log
            // print "null".
            mAdView = null;
            theListener.OnRequestFailed("AdmobBanner: cannot start loading: " + ex.getMessage());
        }


        GILogger.d("AdmobBanner: LoadBanner: finished, adview: " + ((mAdView != null) ? mAdView.getAdUnitId() : "null"));

    }

    @Override
    public void ShowBanner(final ViewGroup theContainer, final AdsBannerDisplayListener theListener) {

        GILogger.d("AdmobBanner: ShowBanner: started");

        try {

            // The listener is stored first, so the catch block can report a failure to it.
            mDisplayListener = theListener;

            ViewGroup.LayoutParams aParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // Needs the view from LoadBanner; a null or already-attached view throws, and the
            // catch turns that into OnBannerFailed.
            theContainer.addView(mAdView, aParams);

            mAds.GetStats().OnVideoStarted(mGameSlotID, mProvider.GetID(), "", "", "", "");

            mDisplayListener.OnBannerStarted();

        } catch (Exception ex) {
            GILogger.e("AdmobBanner: ShowBanner: failed with: " + ex.getMessage());
            mDisplayListener.OnBannerFailed("AdmobBanner: cannot start showing: " + ex.getMessage());
            mDisplayListener = null;
        }

        GILogger.d("AdmobBanner: ShowBanner: finished");

    }

    @Override
    public void HideBanner() {

        GILogger.d("AdmobBanner: HideBanner: started");

        try {

            ViewGroup parentViewGroup = (ViewGroup) mAdView.getParent();
            // The container is hidden along with the removed view; a view never attached has none.
            if (parentViewGroup != null) {
                parentViewGroup.removeView(mAdView);
                parentViewGroup.setVisibility(View.GONE);
            }

            mAdView.destroy();

        } catch (Exception ex) {
            GILogger.e("AdmobBanner: HideBanner: failed with: " + ex.getMessage());
        }

        // This line and the stats call below run even when removal fails, so a finish is always
        // recorded.
        mDisplayListener = null;

        mAds.GetStats().OnVideoFinished(mGameSlotID, "", mProvider.GetID(), true, false, "", "", "", "");

        GILogger.d("AdmobBanner: HideBanner: finished");

    }

    @Override
    public void SetBannerVisibility(int aVisibility) {
        GILogger.d("AdmobBanner: SetBannerVisibility: " + aVisibility);
        try {
            // Before any LoadBanner, mAdView is null; the resulting exception is only logged.
            mAdView.setVisibility(aVisibility);
        } catch (Exception ex) {
            GILogger.e("AdmobBanner: SetBannerVisibility: failed with: " + ex.getMessage());
        }
    }


    @Override
    public int GetWidth(Activity activity) {
        // The pixel size comes from mAdSize and the activity's screen density, so it is available
        // even before a banner loads.
        return mAdSize.getWidthInPixels(activity);
    }

    @Override
    public int GetHeight(Activity activity) {
        return mAdSize.getHeightInPixels(activity);
    }

    @Override
    public int GetVisibility() {
        // Reports VISIBLE when no view exists, for example after a failed LoadBanner.
        int v = View.VISIBLE;
        if (mAdView != null) {
            v = mAdView.getVisibility();
        }
        return v;
    }

    /**
     * Used only for log text; codes other than the four listed map to "unknown".
     */
    private String GetErrorCodeDesc(int code) {
        switch (code) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "ERROR_CODE_INTERNAL_ERROR (Something happened internally; for instance, an invalid response was received from the ad server)";

            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "ERROR_CODE_INVALID_REQUEST (The ad request was invalid; for instance, the ad unit ID was incorrect)";

            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "ERROR_CODE_NETWORK_ERROR (The ad request was unsuccessful due to network connectivity)";

            case AdRequest.ERROR_CODE_NO_FILL:
                return "ERROR_CODE_NO_FILL (The ad request was successful, but no ad was returned due to lack of ad inventory)";

            default:
                return "unknown";
        }

    }


}
