/*
 * Turns a stored analytics event JSON into a Kinesis-style record with application, client,
 * device, session, attribute and metric sections. The constructor fixes a time offset and an
 * arrival timestamp from GSServices server time and a configured time zone hour count.
 * translateToKinesisFormat applies that offset to every event and session timestamp. Each call is
 * independent and returns null rather than throwing on bad input.
 */
package com.jalnolix.gsservices.utils;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.core.AnalyticsContext;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.core.util.JSONBuilder;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.event.ClientContext;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.event.InternalEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.event.adapter.JSONEventAdapter;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.AdsSettings;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GSKinesisEventAdapter
{
	/**
	 * Fixed at construction, so every record translated by this instance carries the same
	 * arrival_timestamp.
	 */
	public long	mCurrentAmazonTimeMilliseconds;

	/**
	 * Milliseconds added to the event, session start and session stop timestamps.
	 */
	private final long timeOffset;

	private final AnalyticsContext analyticsContext;
	private final String appId;
	private final String cognitoPoolId;
	private final String cognitoId;
	private final String languageCode;
	private final String countryCode;

	private final String sdkName;
	private final String sdkVersion;

	public GSKinesisEventAdapter(final String appId, final String cognitoPoolId,
								 final AnalyticsContext analytics)
	{
		this.appId = appId;
		this.cognitoPoolId = cognitoPoolId;
		this.analyticsContext = analytics;

		// calculate cognito identity id
		MobileAnalyticsManager mMgr =  MobileAnalyticsManager.a(appId);
		// Stays empty when no manager or identity is available, and that empty string is what
		// cognito_id then carries.
		String cognitoId = "";
		if ((mMgr != null) && (mMgr.d != null))
			cognitoId = mMgr.d.getIdentityId();
		this.cognitoId = cognitoId;

		// Used as whole hours: both the arrival time and the offset subtract amazonTimeZone * 3600
		// seconds.
		long amazonTimeZone = AdsSettings.AWS_SERVER_TIME_UTC_ZONE;

		long serverMinusClientSeconds;
		long mAmazonStartTimeSeconds;
		// Without a GSServices instance, server time is read from the device clock.
		if( GSServices.GetInstance() != null )
			mAmazonStartTimeSeconds = (long) GSServices.GetInstance().GetServerTime();
		else
			mAmazonStartTimeSeconds = (long) (System.currentTimeMillis() / 1000);
		long mClientStartTimeSeconds = (long) (System.currentTimeMillis() / 1000);

		// create the time offset for this event.
		// this is the difference between amazon's time
		// and the devices time.
		mCurrentAmazonTimeMilliseconds = (mAmazonStartTimeSeconds - amazonTimeZone * 60L * 60L) * 1000L;
		if( GSServices.GetInstance() != null )
			serverMinusClientSeconds = GSServices.GetInstance().GetServerTimeDiff();
		else
			serverMinusClientSeconds = mClientStartTimeSeconds - mAmazonStartTimeSeconds;

		// Example: a server 5 seconds ahead of the device with amazonTimeZone 3 gives (5 - 10800)
		// * 1000 = -10795000 ms. In the fallback path both start times come from the clock, so
		// their difference is 0 or at most a second.
		timeOffset = (serverMinusClientSeconds - (amazonTimeZone * 60L * 60L)) * 1000L;

		// Save language and country.
		final java.util.Locale l = java.util.Locale.getDefault();
		this.countryCode = l.getCountry();
		this.languageCode = l.getLanguage();

		sdkName = "gsads-sdk-android";
		if( GSServices.GetInstance() != null )
			sdkVersion = GSServices.GetInstance().GetSDKVersion();
		else
			sdkVersion = null;
	}

	@Override
	public String toString()
	{
		return new JSONBuilder(this).toString();
	}

	public JSONObject translateToKinesisFormat( final JSONObject eventJSON, final JSONEventAdapter jsonEventAdapter )
	{
		// Null input, unparsable stored JSON and any failure while building all return null, each
		// with a log line.
		if (eventJSON == null)
		{
			GSLogger.w("GSKinesisEventAdapter: The Event provided was null");
			return null;
		}

		// Extract the wrapping fields
		InternalEvent mobileAnalyticsEvent;
		try
		{
			mobileAnalyticsEvent = jsonEventAdapter.a(eventJSON);
		}
		catch (JSONException e)
		{
			GSLogger.w("GSKinesisEventAdapter: Stored event was invalid JSON: " + e);
			return null;
		}

		// event client configuration
		ClientContext clientContext = mobileAnalyticsEvent.b(analyticsContext.f());

		// accumulate on these fresh objects stores a single value per key, since each field is
		// written only once.
		JSONObject jsonObject = new JSONObject();

		try
		{
			jsonObject.accumulate("event_type", mobileAnalyticsEvent.f());
			// event_timestamp is shifted by timeOffset, while arrival_timestamp uses the value
			// fixed at construction.
			jsonObject.accumulate("event_timestamp", mobileAnalyticsEvent.h() + timeOffset);
			jsonObject.accumulate("arrival_timestamp", this.mCurrentAmazonTimeMilliseconds);
			jsonObject.accumulate("event_version", "4.0");

			// format application json node.
			JSONObject app = new JSONObject();
			app.accumulate("app_id", this.appId);
			app.accumulate("package_name", clientContext.a());
			app.accumulate("version_name", clientContext.d());
			app.accumulate("version_code", clientContext.c());
			app.accumulate("title", clientContext.b());
			app.accumulate("cognito_identity_pool_id", this.cognitoPoolId);

			// format sdk json node.
			JSONObject sdk = new JSONObject();
			sdk.accumulate("name", this.sdkName);
			sdk.accumulate("version", this.sdkVersion);
			app.accumulate("sdk", sdk);

			jsonObject.accumulate("application", app);

			// format client json node.
			JSONObject jsonObjectClient = new JSONObject();
			jsonObjectClient.accumulate("client_id", mobileAnalyticsEvent.a()
					.b());
			jsonObjectClient.accumulate("cognito_id", this.cognitoId);

			jsonObject.accumulate("client", jsonObjectClient);

			// format device json node.
			JSONObject jsonObjectDevice = new JSONObject();
			jsonObjectDevice.accumulate("model", clientContext.g());
			jsonObjectDevice.accumulate("make", clientContext.f());

			// format platform json node.
			JSONObject platform = new JSONObject();
			platform.accumulate("name", clientContext.h());
			platform.accumulate("version", clientContext.i());
			jsonObjectDevice.accumulate("platform", platform);

			// format locale json node.
			JSONObject locale = new JSONObject();
			locale.accumulate("code", clientContext.e());
			locale.accumulate("language", this.languageCode);
			locale.accumulate("country", this.countryCode);
			jsonObjectDevice.accumulate("locale", locale);

			jsonObject.accumulate("device", jsonObjectDevice);

			// format session json node.
			JSONObject jsonObjectSession = new JSONObject();
			jsonObjectSession.accumulate("session_id", mobileAnalyticsEvent.e());
			// The session start shifts by the same offset as the event time.
			jsonObjectSession.accumulate("start_timestamp", mobileAnalyticsEvent.i() + timeOffset);

			// stop_timestamp is written only for a non-zero stop value; the Long is unboxed for
			// the comparison.
			Long stop = mobileAnalyticsEvent.c();
			if (stop != 0)
			{
				jsonObjectSession.accumulate("stop_timestamp", stop + timeOffset);
			}

			jsonObject.accumulate("session", jsonObjectSession);

			// add the attributes
			final JSONObject attributes = eventJSON.optJSONObject("attributes");

			final JSONObject validAttributes;
			// A missing attributes object becomes an empty one, so the record always has an
			// attributes key.
			if (attributes == null)
			{
				validAttributes = new JSONObject();
			}
			else
			{
				validAttributes = attributes;
			}
			jsonObject.accumulate("attributes", validAttributes);

			// add the metrics
			final JSONObject metrics = eventJSON.optJSONObject("metrics");
			jsonObject.accumulate("metrics", metrics);
		}
		catch (Exception e)
		{
			GSLogger.e("GSKinesisEventAdapter: exception during transformation: " + e);
			return null;
		}

		return jsonObject;
	}
}
