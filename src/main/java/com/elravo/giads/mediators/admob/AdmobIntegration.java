/*
 * Connects the game's ad layer to Google Mobile Ads for rewarded video, native, interstitial and
 * banner ads. The constructor builds the interstitial pool from settings, then on the UI thread
 * optionally starts mediation, initializes the SDK, builds the rewarded callbacks and starts the
 * first rewarded, native and banner loads. Rewarded ads move through mState and mIsLoaded: a load
 * callback marks an ad ready, ShowVideo stores the listener and displayer, and the full-screen
 * callbacks report the outcome, clear that pair and request the next video. Native ads use
 * mShowListener and mNativeDisplayer the same way and reload when OnNativeFinished removes their
 * views.
 */
package com.elravo.giads.mediators.admob;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.elravo.giads.Integration;
import com.elravo.giads.GIAds;
import com.elravo.giads.interstitial.AdsDisplayInterstitialListener;
import com.elravo.giads.interstitial.AdsDisplayerInterstitial;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.mediators.ActivityLifecycleListener;
import com.elravo.giads.mediators.ExternalNetwork;
import com.elravo.giads.mediators.admob.banners.AdmobBannerProvider;
import com.elravo.giads.rewarded.RewardedBidder;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.utils.IntegrationState;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.utils.GIAsync;
import com.elravo.giservices.utils.GILogger;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The auction code asks this class for bidders and calls its lifecycle hooks; the show methods are
 * called back by the Admob displayers and bidders.
 */
public class AdmobIntegration implements Integration, ExternalNetwork, ActivityLifecycleListener
{

	/**
	 * Built once by CreateRewarded and reused for every RewardedAd.load; they stay null in
	 * interstitial-only mode, where RequestVideo never uses them.
	 */
	private RewardedAdLoadCallback  mRewardedVideoAdLoadCallback;
	private FullScreenContentCallback mRewardedAdContentCallback;
	private OnUserEarnedRewardListener mRewardedAdRewardCallback;

	/**
	 * Ready to show only while mIsLoaded is also true; the reference stays set after the ad is
	 * shown, so IsVideoPrepared needs both.
	 */
	private RewardedAd mRewardedVideoAd;
	private boolean mIsLoaded;
	private Activity mActivity;
	private final String mAppID;
	/**
	 * Moves LOADING, then HAS_VIDEO, NO_FILL or ERROR_LOAD from the load callback, then back to
	 * NONE after a show; the reload hooks decide whether to load from it.
	 */
	private IntegrationState mState;
	private AdsDisplayListener mListener;
	private AdsDisplayer mDisplayer;

	/**
	 * Listener and displayer of the native ad being shown, set by ShowNative and cleared by
	 * OnNativeFinished or a failed native load.
	 */
	private AdsDisplayInterstitialListener mShowListener;
	/**
	 * Set by the native load callback and cleared on load failure or close; IsNativeReady returns
	 * it.
	 */
	private boolean mNativeLoaded;
	private GIAds mAds;
	private final String mRewardedKey;
	private final String mNativeKey;
	private final String mBannerKey;
	private AdsDisplayerInterstitial mNativeDisplayer;
	private NativeAd mNativeAd;

	/**
	 * The default interstitial is always first, followed by one entry for each pool in the
	 * admob_pool setting.
	 */
	private final List<AdmobInterstitial> mInterstitials;
	/**
	 * Set when the user earns the reward; the dismiss callback reads it to choose between a
	 * finished and a cancelled video.
	 */
	private boolean mRewardedShouldAward;

	public AdmobIntegration(GIAds ads, Activity activity, String id, String rewardedId, String nativeId, String interstitialId, String bannerId)
	{
		mActivity = activity;
		mAppID = id;
		mState = IntegrationState.NONE;
		mIsLoaded = false;
		mNativeLoaded = false;
		mAds = ads;
		mRewardedKey = rewardedId;
		mNativeKey = nativeId;
		mNativeDisplayer = null;
		mRewardedShouldAward = false;
		mInterstitials = new LinkedList<>();
		ads.AddActivityLifecycleListener(this);
		// Added before the settings pool, so a pool entry that repeats the default pool name is
		// never found by GetInterstitialFromPool, which returns the first match.
		mInterstitials.add(new AdmobInterstitial(AdsSettings.ADS_DEFAULT_INTERSTITIAL, mAds, interstitialId));

		// Expected shape is {"ids":[{"pool":...,"id":...}]}; a missing setting keeps only the
		// default interstitial.
		JSONObject pool = ads.GetServices().GetSettings().GetSettingJSON("admob_pool");
		mBannerKey = bannerId;

		if (pool != null)
		{
			try
			{
				// A malformed entry throws and ends the loop, but entries added before it stay in
				// the pool.
				JSONArray ids = pool.getJSONArray("ids");
				for (int i = 0; i < ids.length(); i++)
				{
					JSONObject jsonElement = ids.getJSONObject(i);
					mInterstitials.add(new AdmobInterstitial(jsonElement.getString("pool"), mAds, jsonElement.getString("id")));
					GILogger.d("AdmobIntegration: constructor: Loaded admob " + jsonElement.getString("pool") + " / " + jsonElement.getString("id"));
				}
			} catch (Exception e)
			{
				GILogger.w("AdmobIntegration: constructor: Failed to load admob pools: " + e.getMessage());
			}
		}

		// All SDK setup runs on the UI thread, so the constructor returns before any ad is
		// requested.
		activity.runOnUiThread(() ->
		{
			// The larger of the two settings wins: admob_only=1 with admob_only2=0 gives 1 and
			// starts mediation, while 1 and 2 give 2, which skips mediation here and selects
			// interstitial-only mode instead.
			boolean onlyMediationUsed = Math.max(mAds.GetServices().GetSettings().GetSettingInt("admob_only", 0), mAds.GetServices().GetSettings().GetSettingInt("admob_only2", 0)) == 1;
			if (onlyMediationUsed)
				InitMediations(mAds, mActivity);

			// The completion callback only logs each adapter's state; the loads below are started
			// without waiting for it.
			MobileAds.initialize(mActivity, initializationStatus ->
			{
				GILogger.d("AdmobIntegration: onInitializationComplete: checking adapter status map...");
				if (initializationStatus != null)
				{
					for (Map.Entry<String, AdapterStatus> statusEntry : initializationStatus.getAdapterStatusMap().entrySet())
					{
						AdapterStatus value = statusEntry.getValue();
						GILogger.d("AdmobIntegration: onInitializationComplete: adapter = " + statusEntry.getKey() + ", state = " + (value != null && value.getInitializationState() != null ? value.getInitializationState().name() : "null") + ", desc = " + (value != null ? value.getDescription() : "null") + "version = " + MobileAds.getVersion());
					}
				}
			});

			// Test devices are registered before the first requests below are built, so
			// CheckAdRequestIfTest can see the test state on them.
			String testDeviceId = AdsSettings.TEST_DEVICE_ID_ADMOB;
			if (testDeviceId != null)
			{
				if (!testDeviceId.isEmpty())
				{
					List<String> testDeviceIds = Collections.singletonList(AdsSettings.TEST_DEVICE_ID_ADMOB);
					RequestConfiguration configuration =
							new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
					MobileAds.setRequestConfiguration(configuration);
				}
			}

			// CreateRewarded must come before RequestVideo, because the load passes the callback
			// it creates.
			CreateRewarded();
			RequestVideo();
			RegetNative();
			CreateBanners();
		});
	}

	/**
	 * Hands a banner provider to the banner manager only when a banner unit id was given; with
	 * none, Admob does not supply banners.
	 */
	public void CreateBanners()
	{
		if (mBannerKey != null && !mBannerKey.equals(""))
		{
			mAds.GetBannerManager().BannerProviderAvailable(new AdmobBannerProvider(mAds.GetBannerManager(), this, mBannerKey));
		} else
		{
			GILogger.d("AdmobIntegration: CreateBanners: Skipping Admob banners");
		}
	}

	@Override
	public void SetDaysSinceInstall(int days)
	{

	}

	@Override
	public void SetLoadingEnabled(boolean enabled)
	{

	}


	@Override
	public void SetUserID(String id)
	{

	}

	@Override
	public void SetUserOrganic(boolean organic)
	{

	}

	@Override
	public void SetUserCountry(String country)
	{

	}

	@Override
	public void SetUserIap(boolean iap)
	{

	}

	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data)
	{

	}


	public boolean IsOutofTime()
	{
		return false;
	}

	/**
	 * True only when the larger of admob_only and admob_only2 is 2 and the GIAdmob class can be
	 * loaded; rewarded loading and bidding are then turned off.
	 */
	public boolean IsOnlyInterstitials()
	{
		boolean onlyInterstitialsUsed = Math.max(mAds.GetServices().GetSettings().GetSettingInt("admob_only", 0), mAds.GetServices().GetSettings().GetSettingInt("admob_only2", 0)) == 2;
		return onlyInterstitialsUsed && IsMediationSupported();
	}

	/**
	 * Builds the three rewarded callbacks that later loads and shows share; they all write to the
	 * same fields, so only one rewarded ad is tracked at a time.
	 */
	public void CreateRewarded()
	{
		if (IsOnlyInterstitials())
		{
			GILogger.d("AdmobIntegration: CreateRewarded: Not creating rewarded");
			return;
		}

		mRewardedVideoAdLoadCallback = new RewardedAdLoadCallback()
		{
			@Override
			public void onAdLoaded(RewardedAd ad)
			{
				GILogger.d("AdmobIntegration: CreateRewarded: onRewardedAdLoaded, mediation adapter responsible: " + GetRewardedMediationAdapter(ad));

				mRewardedVideoAd = ad;
				// Each paid event is turned into revenue events tagged with the ad unit and the
				// mediation adapter that served the ad.
				mRewardedVideoAd.setOnPaidEventListener(new OnPaidEventListener()
				{
					@Override
					public void onPaidEvent(AdValue adValue)
					{
						// English symbols give a dot as the decimal separator whatever the device
						// locale, and the pattern "0" has no grouping.
						DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
						// Raising the fraction limit stops rounding: 1234567 micros is divided by
						// 1000000.0 to give 1.234567, which prints in full, where the default
						// limit of zero fraction digits would round it to 1.
						df.setMaximumFractionDigits(340);
						String financeString = df.format(adValue.getValueMicros() / 1000000.0d);
						mAds.GetServices().RecordInnerEvent(
								new AdsEvent("paid_ad_impression", true).With("valuemicros", String.valueOf(adValue.getValueMicros()))
										.With("value", financeString).With("currency", adValue.getCurrencyCode()).With("precision", String.valueOf(adValue.getPrecisionType())).With("adunitid", mRewardedKey).With("network", GetRewardedMediationAdapter(mRewardedVideoAd)));
						mAds.GetServices().RecordInnerEvent(
								new AdsEvent("ad_impression", true).With("valuemicros", String.valueOf(adValue.getValueMicros()))
										.With("value", financeString).With("currency", adValue.getCurrencyCode()).With("precision", String.valueOf(adValue.getPrecisionType())).With("adunitid", mRewardedKey).With("network", GetRewardedMediationAdapter(mRewardedVideoAd)));
					}
				});
				mState = IntegrationState.HAS_VIDEO;
				mIsLoaded = true;
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError)
			{
				GILogger.d("AdmobIntegration: CreateRewarded: onRewardedAdFailedToLoad: " + loadAdError.toString());
				mIsLoaded = false;
				// Only a no-fill result becomes NO_FILL; any other error becomes ERROR_LOAD, and
				// both reload conditions below treat them differently only through mState.
				if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL)
					mState = IntegrationState.NO_FILL;
				else
					mState = IntegrationState.ERROR_LOAD;
			}
		};
		mRewardedAdRewardCallback = new OnUserEarnedRewardListener()
		{
			@Override
			public void onUserEarnedReward(RewardItem rewardItem)
			{
				GILogger.d("AdmobIntegration: CreateRewarded: onUserEarnedReward: " + rewardItem.getAmount() + " of '" + rewardItem.getType() + "'");
				// Only records the reward; the listener is told when the ad is dismissed, so the
				// outcome is reported once, after the full-screen content closes.
				mRewardedShouldAward = true;
			}
		};
		mRewardedAdContentCallback = new FullScreenContentCallback()
		{

			@Override
			public void onAdShowedFullScreenContent()
			{
				GILogger.d("AdmobIntegration: CreateRewarded: onAdShowedFullScreenContent, mediation adapter responsible: " + GetRewardedMediationAdapter(mRewardedVideoAd));

				if (mListener != null)
					mListener.OnVideoStarted();
			}

			@Override
			public void onAdDismissedFullScreenContent()
			{
				GILogger.d("AdmobIntegration: CreateRewarded: onAdDismissedFullScreenContent, mediation adapter responsible: " + GetRewardedMediationAdapter(mRewardedVideoAd));
				// Listener and displayer are cleared right after reporting, so a later callback
				// for the same ad finds mListener null and reports nothing more.
				if (mRewardedShouldAward)
				{
					if (mListener != null)
					{
						mIsLoaded = false;
						mListener.OnVideoFinished();
						mAds.DisplayerFinished(mDisplayer, true, false);
						mListener = null;
						mDisplayer = null;
						mRewardedShouldAward = false;
					}
				} else
				{
					if (mListener != null)
					{
						mIsLoaded = false;
						mListener.OnVideoCancelled();
						mAds.DisplayerFinished(mDisplayer, false, false);
						mListener = null;
						mDisplayer = null;
					}
				}

				// Runs even when no listener was waiting, so every closed ad is followed by a new
				// request.
				mState = IntegrationState.NONE;
				RegetVideo();
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError)
			{
				GILogger.d("AdmobIntegration: CreateRewarded: onAdFailedToShowFullScreenContent: " + adError.getMessage());
				if (mListener != null)
				{
					mIsLoaded = false;
					mListener.OnVideoCancelled();
					mAds.DisplayerFinished(mDisplayer, false, false);
					mListener = null;
					mDisplayer = null;
				}
				mState = IntegrationState.NONE;
				RegetVideo();
			}

		};
	}

	/**
	 * The listener and displayer are stored before the UI-thread hop, so the content callback can
	 * read them once the ad opens.
	 */
	@Override
	public void ShowVideo(Activity activity, AdsDisplayListener listener, AdsDisplayer displayer)
	{
		mListener = listener;
		mDisplayer = displayer;
		activity.runOnUiThread(() ->
		{
			// The show uses mActivity, the activity last passed to OnPause or OnResume, while the
			// given activity only supplies the UI thread.
			if (IsVideoPrepared())
			{
				mRewardedVideoAd.setFullScreenContentCallback(mRewardedAdContentCallback);
				mRewardedVideoAd.show(mActivity, mRewardedAdRewardCallback);
			} else
			{
				// With nothing loaded the show fails at once and the displayer is released, so the
				// caller is never left waiting.
				if (mListener != null)
					mListener.OnVideoFailed("Video is not prepared for displayer");

				mAds.DisplayerFinished(mDisplayer, false, false);
				mListener = null;
				mDisplayer = null;
			}
		});
	}

	/**
	 * Only checks that the GIAdmob class can be loaded; it does not create it.
	 */
	public boolean IsMediationSupported()
	{
		try
		{
			Class.forName("com.elravo.giadmob.GIAdmob");
		} catch (Exception e)
		{
			GILogger.d("AdmobIntegration: IsMediationSupported: Can't find ADMOB mediation, skipping");
			return false;
		}
		return true;
	}

	/**
	 * Creates GIAdmob through its no-argument constructor and registers it for activity lifecycle
	 * events; any failure here logs and stops before the settings are read.
	 */
	public void InitMediations(GIAds ads, Activity activity)
	{
		GILogger.d("AdmobIntegration: InitMediations: ADMOB initing mediations");

		Class<?> med;
		try
		{
			med = Class.forName("com.elravo.giadmob.GIAdmob");
		} catch (Exception e)
		{
			GILogger.d("AdmobIntegration: InitMediations: Can't find ADMOB mediation, skipping");
			return;
		}

		Object instance;
		try
		{
			Constructor<?> constructor = med.getConstructor();
			instance = constructor.newInstance();

			// An instance that does not implement the interface is logged but not treated as a
			// failure, so the settings below are still read.
			if (instance instanceof ActivityLifecycleListener)
			{
				ads.AddActivityLifecycleListener((ActivityLifecycleListener) instance);
			} else
			{
				GILogger.e("AdmobIntegrations: InitMediations: Can't settle GIAdmob as lifecycle listener - instance doesn't implement interface");
			}
		} catch (Exception e)
		{
			GILogger.e("AdmobIntegration: InitMediations: Cannot settle ADMOB's lifecycle listener mediation due to an exception: " + e.getMessage());
			return;
		}


		// A non-empty key calls a static String method on GIAdmob; a reflection failure is only
		// logged.
		String vungle = ads.GetServices().GetSettings().GetSettingString("admob_vungle", "");
		if (vungle != null && !vungle.isEmpty())
		{
			try
			{
				GILogger.d("AdmobIntegration: InitMediations: ADMOB found inner class");
				Method setup = med.getMethod("InitVungleMediation", String.class);
				setup.invoke(null, vungle);
				GILogger.d("AdmobIntegration: InitMediations: ADMOB inner class run");
			} catch (Exception e)
			{
				GILogger.d("AdmobIntegration: InitMediations: Can't create admob by reflection: " + e.getMessage());
			}

		}

		// This setting starts nothing; a non-empty value only raises an error alert.
		String mopub = ads.GetServices().GetSettings().GetSettingString("admob_mopub", "");
		if (mopub != null && !mopub.isEmpty())
		{
			ads.GetServices().AlertError("AdmobIntegration: InitMediations: attempt init deprecated Mopub mediation, please switch off in settings", "admob_integration_mopub");
		}
		GILogger.d("AdmobIntegration: InitMediations: ADMOB inited mediations");
	}

	@Override
	public String GetKey()
	{
		return mAppID;
	}

	/**
	 * mState becomes LOADING at once, so the reload conditions do not fire a second request while
	 * this one is pending.
	 */
	public void RegetVideo()
	{
		if (!IsOnlyInterstitials())
		{
			GILogger.d("AdmobIntegration: RegetVideo: admob requesting video");
			mState = IntegrationState.LOADING;
		}

		// The work given to GIAsync waits 10 ms before calling RequestVideo, which then moves the
		// load onto the UI thread.
		new GIAsync(() ->
		{
			try
			{
				Thread.sleep(10);
			} catch (Exception e)
			{
				GILogger.w("AdmobIntegration: RegetVideo: exception: " + e.getMessage());
			}
			RequestVideo();
		});

	}

	public NativeAd GetNativeAd()
	{
		return mNativeAd;
	}

	/**
	 * mAds is replaced with the given instance before the pool entry shows its ad, so later
	 * callbacks here report to it.
	 */
	public void ShowInterstitial(GIAds ads, Activity activity, AdsDisplayInterstitialListener listener, AdmobDisplayerInterstitial displayer, AdmobInterstitial interstitial)
	{
		GILogger.d("AdmobIntegration: ShowInterstitial: Showing admob interstitial from pool: " + interstitial.GetPool());
		this.mAds = ads;
		interstitial.ShowInterstitial(activity, listener, displayer);
	}

	/**
	 * Returns at once when there is no native unit id; otherwise it builds a new AdLoader on the
	 * UI thread for each call.
	 */
	public void RegetNative()
	{
		GILogger.d("AdmobIntegration: RegetNative: Admob trying to load native");
		if (mNativeKey == null || mNativeKey.equals(""))
		{
			GILogger.d("AdmobIntegration: RegetNative: Admob native key fail");
			return;
		}
		mActivity.runOnUiThread(() ->
		{
			AdLoader.Builder builder = new AdLoader.Builder(mActivity, mNativeKey);
			// A loaded ad replaces mNativeAd; the listener below reports failures and impressions
			// to whichever native displayer is showing.
			builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener()
			{
				@Override
				public void onNativeAdLoaded(NativeAd ad)
				{
					GILogger.d("AdmobIntegration: RegetNative: AdmobNative: onAppInstallAdLoaded");
					mNativeLoaded = true;
					mNativeAd = ad;

				}
			}).withAdListener(new AdListener()
			{
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError)
				{
					// A failure while a native is showing is reported as a failed interstitial and
					// releases the displayer.
					mNativeLoaded = false;
					GILogger.d("AdmobIntegration: RegetNative: AdmobNative: onAdFailedToLoad: " + loadAdError.getMessage() + " (" + loadAdError.getCode() + ")");
					if (mShowListener != null)
					{
						mShowListener.OnInterstitialFailed("Failed to load " + loadAdError.getMessage() + " (" + loadAdError.getCode() + ")");
						mAds.DisplayerInterstitialFinished(mNativeDisplayer, false, false);
						mShowListener = null;
						mNativeDisplayer = null;
					}
				}

				@Override
				public void onAdClosed()
				{
					GILogger.d("AdmobIntegration: RegetNative: AdmobNative: onAdClosed");
					mNativeLoaded = false;
				}

				@Override
				public void onAdOpened()
				{
					GILogger.d("AdmobIntegration: RegetNative: AdmobNative: onAdOpened");
				}

				@Override
				public void onAdLoaded()
				{
					GILogger.d("AdmobIntegration: RegetNative: AdmobNative: onAdLoaded");
				}

				@Override
				public void onAdClicked()
				{
					GILogger.d("AdmobIntegration: RegetNative: AdmobNative: onAdClicked");
				}

				@Override
				public void onAdImpression()
				{
					GILogger.d("AdmobIntegration: RegetNative: AdmobNative: onAdImpression");
					// The first impression counts as both start and finish of the native
					// interstitial.
					if (mShowListener != null)
					{
						mShowListener.OnInterstitialStarted();
						mShowListener.OnInterstitialFinished();
						mAds.DisplayerInterstitialFinished(mNativeDisplayer, true, false);
					}
				}
			}).withNativeAdOptions(new NativeAdOptions.Builder().build());

			// Native and rewarded requests share CreateAdRequest, so both follow the same consent
			// choice.
			AdRequest request = CreateAdRequest();
			CheckAdRequestIfTest(request);
			builder.build().loadAd(request);
			GILogger.d("AdmobIntegration: RegetNative: Admob loading ad");
		});

	}

	/**
	 * Requires non-null adChoicesBox and mediaBox and at least one call-to-action view; imageBox
	 * may be null, in which case no icon is shown, as for an ad without an icon.
	 */
	public void ShowNativeAd(Activity activity, AdmobDisplayerNative displayer, ViewGroup imageBox, ViewGroup adChoicesBox, ViewGroup mediaBox, List<View> callToActions)
	{
		// Every view made here is recorded in displayer.mViews so OnNativeFinished can detach them
		// later.
		displayer.mViews = new LinkedList<>();
		NativeAd nativeAd = displayer.mAd;
		NativeAdView adView = new NativeAdView(activity);
		displayer.mViews.add(adView);
		MediaContent mediaContent = nativeAd.getMediaContent();
		// The icon is set through adView's icon slot after registration, so the SDK and the
		// ImageView refer to the same view.
		if (imageBox != null && nativeAd.getIcon() != null)
		{
			ImageView imageView = new ImageView(activity);
			imageBox.addView(imageView);
			displayer.mViews.add(imageView);
			adView.setIconView(imageView);
			((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
		}

		// a failed video check falls back to showing the static image
		boolean hasVideoContent;
		try
		{
			hasVideoContent = mediaContent.hasVideoContent();
		} catch (Exception e)
		{
			GILogger.d("AdmobIntegration: ShowNativeAd: exception on getting video content: " + e.getMessage());
			hasVideoContent = false;
		}

		// A video ad gets a MediaView and a still ad an ImageView, each placed in mediaBox and
		// registered on adView.
		if (hasVideoContent)
		{
			GILogger.d("AdmobIntegration: ShowNativeAd: Ad has video content");
			MediaView mediaView = new MediaView(activity);
			displayer.mViews.add(mediaView);
			mediaBox.addView(mediaView);
			adView.setMediaView(mediaView);
		} else
		{
			GILogger.d("AdmobIntegration: ShowNativeAd: Ad has no video content");
			// Uses the first image, so this branch needs the ad to carry at least one image.
			ImageView imageView = new ImageView(activity);
			displayer.mViews.add(imageView);
			mediaBox.addView(imageView);
			adView.setImageView(imageView);
			imageView.setImageDrawable(nativeAd.getImages().get(0).getDrawable());
		}

		AdChoicesView adChoicesView = new AdChoicesView(activity);
		displayer.mViews.add(adChoicesView);
		adChoicesBox.addView(adChoicesView);
		adView.setAdChoicesView(adChoicesView);
		// The NativeAdView itself goes into mediaBox after the asset views are registered on it.
		mediaBox.addView(adView);
		View ctaView = callToActions.get(0);
		adView.setCallToActionView(ctaView);
		// The ad is attached last, once every asset view has been registered.
		adView.setNativeAd(nativeAd);
	}

	public void ShowNative(Activity activity, AdsDisplayInterstitialListener listener, AdmobDisplayerNative displayer, ViewGroup imageBox, ViewGroup adChoicesBox, ViewGroup mediaBox, List<View> callToActions)
	{
		mShowListener = listener;
		mNativeDisplayer = displayer;

		GILogger.d("AdmobIntegration: ShowNative: Showing native ad");

		ShowNativeAd(activity, displayer, imageBox, adChoicesBox, mediaBox, callToActions);
	}

	/**
	 * Detaches each recorded view from its parent, resets the list, starts the next native load
	 * and clears the show state, so the next ShowNative starts from a clean state.
	 */
	public void OnNativeFinished(AdmobDisplayerNative displayer)
	{
		GILogger.d("AdmobIntegration: OnNativeFinished: Removing views");
		// Views without a ViewGroup parent are skipped.
		for (View view : displayer.mViews)
		{
			ViewParent parent = view.getParent();
			if (parent instanceof ViewGroup)
			{
				ViewGroup parentGroup = (ViewGroup) parent;
				parentGroup.removeView(view);
			}
		}
		displayer.mViews = new LinkedList<>();
		RegetNative();
		GILogger.d("AdmobIntegration: OnNativeFinished: Removed adchoice views");

		mShowListener = null;
		mNativeDisplayer = null;
	}

	public boolean IsNativeReady()
	{
		return mNativeLoaded;
	}

	/**
	 * Skipped entirely in interstitial-only mode, where the rewarded callbacks were never built.
	 */
	public void RequestVideo()
	{
		if (!IsOnlyInterstitials())
		{
			GILogger.d("AdmobIntegration: RequestVideo: admob requesting video");
			mState = IntegrationState.LOADING;

			mActivity.runOnUiThread(() ->
			{
				AdRequest request = CreateAdRequest();
				CheckAdRequestIfTest(request);
				// The result arrives in the load callback from CreateRewarded, which sets
				// mRewardedVideoAd, mIsLoaded and mState.
				RewardedAd.load(mActivity, mRewardedKey, request, mRewardedVideoAdLoadCallback);
			});

		}
	}

	public Activity GetActivity()
	{
		return mActivity;
	}

	/**
	 * Both checks are needed: mIsLoaded goes false after a show while the old ad object remains.
	 */
	@Override
	public boolean IsVideoPrepared()
	{
		return mRewardedVideoAd != null && mIsLoaded;
	}

	/**
	 * The latest activity is kept so later UI-thread posts and shows use a live one.
	 */
	@Override
	public void OnPause(Activity activity)
	{
		mActivity = activity;
	}

	@Override
	public void OnResume(Activity activity)
	{
		mActivity = activity;

		// Each pool interstitial also receives the new activity.
		for (AdmobInterstitial i : mInterstitials)
			i.OnResume(activity);
	}

	/**
	 * Returns null in interstitial-only mode, so this integration takes no part in rewarded
	 * auctions there.
	 */
	@Override
	public RewardedBidder CreateBidder(AdsSlot slot, String placement)
	{
		if (IsOnlyInterstitials())
			return null;
		return new AdmobMediator(this);
	}

	@Override
	public void AddInterstitialBidders(String placement, AdsSlotInterstitial slot, AdsInterstitialType type)
	{
		// ANY adds a native bidder and an interstitial bidder; the native one needs a native unit
		// id.
		if (type == AdsInterstitialType.NATIVE || type == AdsInterstitialType.ANY)
		{
			if (mNativeKey != null && !mNativeKey.equals(""))
				slot.AddBidder(new AdmobNativeMediator(this));
		}

		if (type == AdsInterstitialType.INTERSTITIAL || type == AdsInterstitialType.ANY)
		{
			AdmobInterstitial i = GetInterstitialFromPool(placement);
			if (i != null && i.CanBid())
			{
				// An idle interstitial starts loading, yet its bidder is added anyway and stays in
				// the auction while the load runs.
				if (i.IsNotReadyNotLoading())
					i.RegetInterstitial(mActivity);
				slot.AddBidder(new AdmobBidderInterstitial(this, i));
			}
		}
	}

	/**
	 * Linear scan by exact pool name; null means the placement has no matching pool and no
	 * interstitial bidder is added.
	 */
	public AdmobInterstitial GetInterstitialFromPool(String pool)
	{
		for (AdmobInterstitial i : mInterstitials)
		{
			if (i.GetPool().equals(pool))
				return i;
		}
		return null;
	}

	public IntegrationState GetState()
	{
		return mState;
	}

	public String GetPlacementNative()
	{
		return mNativeKey;
	}

	/**
	 * Reloads when the last load was no-fill, when no ad was ever loaded, or when nothing is
	 * loaded and no load is running; a pending LOADING or ready HAS_VIDEO state is left alone.
	 */
	@Override
	public void OnBidderAdded()
	{
		if (mState == IntegrationState.NO_FILL
				|| mRewardedVideoAd == null
				|| (!mIsLoaded && mState != IntegrationState.LOADING)
		) RegetVideo();
	}

	@Override
	public void OnNewSession()
	{
		if (mState == IntegrationState.NO_FILL
				|| mRewardedVideoAd == null
				|| (!mIsLoaded && mState != IntegrationState.LOADING)
		) RegetVideo();
	}

	@Override
	public void OnInternetAvailable()
	{
		if (mState == IntegrationState.NO_FILL
				|| mRewardedVideoAd == null
				|| (!mIsLoaded && mState != IntegrationState.LOADING)
		) RegetVideo();
	}

	@Override
	public String GetPlacement()
	{
		return mRewardedKey;
	}

	@Override
	public String GetNetwork()
	{
		return "ADMOB";
	}
			
	/**
	 * Diagnostic only: compares the configured test device with what the built request reports and
	 * logs a mismatch, never changing the request.
	 */
	private void CheckAdRequestIfTest(AdRequest request)
	{
		try
		{
			boolean mustTest = AdsSettings.TEST_DEVICE_ID_ADMOB != null && !AdsSettings.TEST_DEVICE_ID_ADMOB.isEmpty();
			boolean requests = mActivity!=null && request.isTestDevice(mActivity.getApplicationContext());
			// Warns both when a test id is set but the device is not seen as a test device and
			// when no id is set but the device is.
			if (mustTest != requests)
			{
				GILogger.w("AdmobIntegration: CheckAdRequestIfTest: ad request test status (" + (requests) + ") doesn't match requested (test device settled: " + (AdsSettings.TEST_DEVICE_ID_ADMOB) + ")");
			}
		}
		catch(Exception e)
		{
			GILogger.w("AdmobIntegration: CheckAdRequestIfTest: exception arised: "+e.getMessage());
		}
	}

	/**
	 * Without personalized-ads consent, the AdMob network extras carry npa=1, which asks for
	 * non-personalized ads.
	 */
	private AdRequest CreateAdRequest()
	{

		if (GIAds.GetConsentPersonalizedAdsAdmob())
			return new AdRequest.Builder().build();
		else
		{
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
		}
	}

	/**
	 * Reads the adapter class name from the response info for logging and for the network field of
	 * revenue events.
	 */
	private String GetRewardedMediationAdapter(RewardedAd ad)
	{
		return ad.getResponseInfo().getMediationAdapterClassName();
	}
}
