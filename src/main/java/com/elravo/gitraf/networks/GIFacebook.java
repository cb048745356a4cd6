/*
 * Forwards analytics events and purchases to the Facebook SDK through an AppEventsLogger built on
 * the application. The constructor turns on SDK debug output when debug logging is set, loads the
 * fb_filter, creates the logger and alerts if the SDK has no application id. SendEvent maps
 * ad_impression to Facebook's AdImpression with revenue and currency, and passes other events on
 * with their attributes and metrics. OnPurchase logs price and currency, and Flush pushes queued
 * events. Each of these catches its own exceptions and logs them, so a bad event never reaches the
 * caller. Every other callback is empty.
 */
package com.elravo.gitraf.networks;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.stats.AdsRequestPersonalizedEnum;
import com.elravo.giservices.stats.Stats;
import com.elravo.giservices.stats.StatsSender;
import com.elravo.giservices.utils.GILogger;
import com.elravo.gitraf.GITraf;

import java.math.BigDecimal;
import java.util.Currency;

public class GIFacebook extends StatsSender {

	private AppEventsLogger appEventsLogger = null;
	
	public GIFacebook(GITraf _traf) {
		super(Stats.SENDER_FB);

		if(GISettings.mDebugLogging) {
			FacebookSdk.setIsDebugEnabled(true);
			FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		}

		CreateFilter(_traf.GetServices(), "fb_filter");
		appEventsLogger = AppEventsLogger.newLogger(_traf.GetServices().GetApplication());
		
		// This runs after the logger exists. A missing application id only raises an alert and
		// does not stop construction.
		checkFacebookId(_traf);

		GILogger.d("fb sender created, SDK version: " + FacebookSdk.getSdkVersion());
	}
	
	/**
	 * This reports the SDK's own state, not whether this sender was built.
	 */
	public boolean IsInitialized()
    {
        return FacebookSdk.isInitialized();
    }
	
	@Override
	public void OnInitAds(int sequence, String network) {
	}

	@Override
	public void OnInit(String profileCde, String bundlePolicy, int appVersion, String networkEvent) {
	}

	@Override
	public void OnRequestVideo(String bundleName, int sequence, String network, String subNetwork, AdsRequestPersonalizedEnum personalized) {
	}

	@Override
	public void OnRequestVideoCompleted(String bundleName, int sequence, String adType, String network, String creative, String placeName, AdsRequestPersonalizedEnum personalized) {
	}

	@Override
	public void OnRequestVideoFailed(String result, int sequence, String network, String message, String placement, String filterName, String adType, AdsRequestPersonalizedEnum personalized) {
	}

	@Override
	public void OnImpressionConfirm(String placement, int sequence, String network, String adType, String revenue, String campaign, int advertisingId) {
	}

	@Override
	public void OnPrerollPlayed(String placement, int sequence, String network) {
	}

	@Override
	public void OnInsentiveShown(String placement, int sequence, String network, String adUnitId) {
	}

	@Override
	public void OnVideoStarted(String canumber, int appVersion, String event, String offerTotal, String placement, String sequenceId, String network, String revenue) {
	}

	@Override
	public void OnVideoFinished(String networkEvent, int networkPerAmout, String bundleName, String sequenceId, String appVersion, boolean adType, boolean placeName, String campaign, String behaviour, String network, String price) {
	}

	@Override
	public void OnAFIDSet(String preset, String afid) {
	}

	@Override
	public void OnUserIDSet(String userID, String platformName) {
	}

	@Override
	public void OnAuctionStarted(String auction, int sequence, String network, String adType, String placement) {
	}

	@Override
	public void OnAuctionCompleted(String auction, int sequence, String network, String creative, String adType, String placement, float bid) {
	}

	@Override
	public void OnAuctionTimedout(String auction, int sequence, String network, String adType, String placement) {
	}

	@Override
	public void OnAuctionFailed(String auction, int sequence, String network, String adType, String placement) {
	}

	@Override
	public void OnBidderFailed(String auction, int sequence, String network, String adType, String placement) {
	}

	@Override
	public void OnPause(int sequence) {
	}

	@Override
	public void OnResume(int sequence) {
	}

	@Override
	public void OnSlotOnScreen(String placeName, int sequence, String network, String behavior, String placement, boolean personalized, boolean perAmout, boolean adType)
	{
	}
	
	@Override
	public void Flush() {
		// A failed flush is logged only at debug level, so it is silent unless debug logging is
		// on.
		try {
			appEventsLogger.flush();
		} catch (Exception e) {
			GILogger.d("Failed to flush FB events: " + e.getMessage());
		}
	}

	@Override
	public void SendEvent(String userID, AdsEvent event) {
		GILogger.d("Sending event " + event.mEventName + " to Facebook");
		
		try {	
			Bundle params = new Bundle();
			
			String currencyIso = null;
			// Only the currency and value attributes are used here, and a later duplicate wins.
			// For example, currency=USD and value=0.012 log AdImpression with valueToSum 0.012 and
			// fb_currency=USD. Metrics and all other attributes are dropped. A non-numeric value
			// throws and ends in the catch below.
			if(event.mEventName.equals("ad_impression")) {				
				String revenue = null;
				
				for(AdsEvent.Attribute a : event.mAttributes) {
					if(a.name.equals("currency")) {
						currencyIso = a.value;
					}		
					if(a.name.equals("value")) {
						revenue = a.value;
					}
				}
				
				if(currencyIso != null && revenue != null) {
					double revenueValue = Double.parseDouble(revenue);
					params.putString("fb_currency", currencyIso);
					appEventsLogger.logEvent("AdImpression", revenueValue, params);		
				}
				else {
					GILogger.w("Failed to log AdImpression event to FB (value or currency not found)");
				}
				
				return;
			}	
			
			// Attributes are added as strings and then metrics as doubles. A metric with the same
			// name as an attribute replaces it in the Bundle.
			for(AdsEvent.Attribute a : event.mAttributes) {
				params.putString(a.name, a.value);
			}
			
			for (AdsEvent.Metric m : event.mMetrics) {
				params.putDouble(m.name, m.value);
			}
			
			appEventsLogger.logEvent(event.mEventName, params);
		}
		catch(Exception e) {
			GILogger.d("Failed to log event to FB: " + e.getMessage());
		}
    }

	@Override
	public void OnPurchase(String name, String data, String signature, String price, String currency, String sku, int quantity, boolean validated, boolean sandbox) {
		try {
			appEventsLogger.logPurchase(BigDecimal.valueOf(Double.parseDouble(price)), Currency.getInstance(currency));
		}
		catch (Exception e)
		{
			GILogger.d("Failed to log FB purchase event");
		}
	}

	@Override
	public void OnItemUsed(String itemType, int amount, String levelName) {
	}

	@Override
	public void OnLogGIResult(int attr1, int attr2, int attr3, int attr4, int attr5, int attr6, int attr7) {
	}

	private void checkFacebookId(GITraf traf) {
		// The id comes from the SDK's configuration, which the alert text links to the manifest
		// entry.
		String appId = FacebookSdk.getApplicationId();

		if (appId == null || appId.isEmpty()) {
			traf.GetServices().AlertError("GIFacebook: ALARM, FacebookID is empty! Please, consider adding com.facebook.sdk.ApplicationId to your manifest", "fb_check_id_error_dialog");
		}
	}
}
