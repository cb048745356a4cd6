/*
 * Fetches the in-house bid from the GS_BID_URL server and picks one offer by weighted random
 * choice. Before the pick it drops offers whose daily or total show caps are reached or whose
 * package install state doesn't match. Per-day win counts are persisted in shared preferences and
 * sent with each request: Load resets them when the stored day differs, and OnWon increments and
 * saves them. The chosen price, request, impression and promo IDs are kept in static fields, so
 * every instance shares one cache that PrepareBid can return instead of calling the server.
 */
package com.jalnolix.gsads.mediators.gs;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GSBidHelper
{
	/**
	 * One surviving offer from the response; mECPM is in cents and mWeight sets its share of the
	 * random pick.
	 */
	private class TBidOK
	{
		public int		mWeight;
		public int		mECPM;
		public String	mReqID;
		public String	mPackage;
		public int		mInstalled;
		public int		mDailyMax;
		public String	mPromoID;
	}
	
	private int			mWins;
	private int			mWinsDay;
	
	/**
	 * Static cache of the last chosen bid, shared by all helpers. mCentsDate is the day of the
	 * month it was picked, and mCents 0 means nothing is cached.
	 */
	private static int	mCents = 0;
	private static int	mCentsDate = 0;
	private static String mReqID;
	private static String mImpressionID;
	private static String mPromo;
	
	private GSIntegration	mIntegration;
	
	public GSBidHelper(GSIntegration theIntegration)
	{
		mIntegration = theIntegration;
	}
	
	/**
	 * Synchronized with Load so the two win fields are written and read together; commit writes
	 * synchronously.
	 */
	public synchronized void	Save(Context theContext)
	{
		try
		{
			SharedPreferences aSharedPref = theContext.getSharedPreferences(AdsSettings.SHARED_FILE, Context.MODE_PRIVATE);	
			SharedPreferences.Editor aWrite = aSharedPref.edit();
			aWrite.putInt("gi_wins", mWins);
			aWrite.putInt("gi_wins_day", mWinsDay);
			aWrite.commit();
		}
		catch(Exception e)
		{
			GSLogger.w("Failed to save wins: " + e.getMessage());
		}
	}
	
	public synchronized void		Load(Context theContext)
	{
		try
		{
			SharedPreferences aSharedPref = theContext.getSharedPreferences(AdsSettings.SHARED_FILE, Context.MODE_PRIVATE);
			mWins = aSharedPref.getInt("gi_wins", 0);
			mWinsDay = aSharedPref.getInt("gi_wins_day", 0);
			
			// Win counts apply only to the day stored with them; on a different day they restart
			// at 0 under today's day.
			if (mWinsDay != GetDate())
			{
				mWins = 0;
				mWinsDay = GetDate();
			}
		}
		catch(Exception e)
		{
			GSLogger.w("Failed to load wins: " + e.getMessage());
		}
	}
	
	/**
	 * Returns the year times 1000 plus the day of the year, in the default time zone, so no two
	 * days give the same number; callers compare this number alone.
	 */
	public int		GetDate()
	{
		Calendar aCalendar = Calendar.getInstance();
		return aCalendar.get(Calendar.YEAR) * 1000 + aCalendar.get(Calendar.DAY_OF_YEAR);
	}
		
	/**
	 * Passes when the install state matches the flag: 1 needs the package present, 0 needs it
	 * absent, since getPackageInfo throws for unknown packages; any other flag fails.
	 */
	public boolean 	IsPackageValid(Context theContext, String thePackage, int theInstalled)
	{
		try
		{
			theContext.getPackageManager().getPackageInfo(thePackage, 0);
			if (theInstalled == 1)
				return true;
		}
		catch(Exception e)
		{
			if (theInstalled == 0)
				return true;
			return false;
		}
		return false;
	}
	
	public void			PrepareBid(final GSInhouseBidListener theListener)
	{
		String aCountry = mIntegration.GetAds().GetUser().GetUserCountry();
		Load(mIntegration.GetAds().GetContext());
		
		// The cached bid is reused only when one exists, it was picked today, and neither wins nor
		// server callbacks are enabled.
		if (mCents != 0 && GetDate() == mCentsDate && !AdsSettings.USE_WINS && !AdsSettings.USE_SERVER_CALLBACK)
		{
			GSLogger.d("GIBidder: not using wins, can use cached");
			theListener.BidResult(mCents, mReqID, mImpressionID, mPromo);
			return;
		}
			
		String aCacheURL = AdsSettings.GS_BID_URL;
		
		// Parameters are appended unencoded, so GS_BID_URL must already end where the first
		// parameter can follow.
		aCacheURL+=("app=" + mIntegration.GetAppID());
		aCacheURL+=("&user_id=" + mIntegration.GetAds().GetUser().GetUserID());
		aCacheURL+=("&dev_id=" + mIntegration.GetAds().GetUser().GetDeviceID());
		aCacheURL+=("&payer=" + (mIntegration.GetAds().GetUser().GetUserIap() ? 1 : 0));
		aCacheURL+=("&channel=" + (mIntegration.GetAds().GetUser().GetUserOrganic() ? "organic" : "paid"));
		aCacheURL+=("&day=" + mIntegration.GetAds().GetUser().GetDaysSinceInstall());
		aCacheURL+=("&v=" + mIntegration.GetAds().GetServices().GetSDKVersion());
		aCacheURL+=("&country=" + aCountry);
		aCacheURL+=("&wins=" + mWins);
				
		GSLogger.d("Inhouse bidder cache url: " + aCacheURL); 
		
		GSHTTPHelper aRequest = new GSHTTPHelper(aCacheURL);
		aRequest.MakeRequest(true, new GSHTTPListener() {
					@Override
					public void OnSuccess(String theResult) 
					{						
						try
						{
							// Dig down to get value:
							JSONObject aResult = new JSONObject(theResult);
							
							String anImpressionID = "";
							if (aResult.has("id"))
								anImpressionID = aResult.getString("id");
							
							JSONArray aJSBids = aResult.getJSONArray("bids");
							
							List<TBidOK> aFinalBids = new LinkedList<TBidOK>();
							int aTotalShow = 0;
							
							for(int i = 0; i < aJSBids.length(); i++)
							{
								JSONObject aJSBid = aJSBids.getJSONObject(i);
								
								boolean aGoodBid = true;
								String aPromoId = "";
								
								// Promo?
								if (aJSBid.has("promo"))
								{
									aPromoId = aJSBid.getString("promo");
									int anECPM = BigDecimal.valueOf(aJSBid.getDouble("ecpm")).movePointRight(2).intValue();
									int aWeight = aJSBid.getInt("w");
									
									int aDailyMax = aJSBid.getInt("daily");
									int aTotalMax = aJSBid.getInt("total");
									
									if (mIntegration != null)
									{
										int aTodayShows = mIntegration.GetTodayShow(aPromoId);
										int aGlobalShows = mIntegration.GetGlobalShow(aPromoId);
										GSLogger.d(aPromoId + " shown " + aTodayShows + " times today of " + aDailyMax + " and global " + aGlobalShows + " from " + aTotalMax);
										
										// A promo offer over either its daily cap or its total cap
										// is dropped.
										if (aTodayShows >= aDailyMax || aGlobalShows >= aTotalMax)
											continue;
									}

									// A promo without a package is accepted now. One with a
									// package falls through to the package checks below and keeps
									// aPromoId.
									if (aJSBid.has("package") == false)
									{
										TBidOK anOK = new TBidOK();
										anOK.mReqID = aJSBid.getString("req_id");
										anOK.mWeight = aWeight;
										anOK.mECPM = anECPM;
										anOK.mPromoID = aPromoId;
										aFinalBids.add(anOK);
										
										aGoodBid = false;
									}
								}
								
								if (aGoodBid)
								{
									int anECPM = BigDecimal.valueOf(aJSBid.getDouble("ecpm")).movePointRight(2).intValue();
									String aReqID = aJSBid.getString("req_id");
									String aPackage = aJSBid.getString("package");
									int anInstalled = aJSBid.getInt("installed");
									int aDailyMax = aJSBid.getInt("daily");
									int aWeight = aJSBid.getInt("w");
									
									if (IsPackageValid(mIntegration.GetAds().GetContext(), aPackage, anInstalled) == false)
										continue;
									
									if (mIntegration != null)
									{
										int aShows = mIntegration.GetTodayShow(aReqID);
										// Only package offers add to aTotalShow, and an offer's
										// shows are counted even when its daily cap then drops it.
										aTotalShow += aShows;
									
										GSLogger.d(aReqID + " shown " + aShows + " times today of " + aDailyMax);
										
										if (aShows >= aDailyMax)
											continue;
									}
									
									TBidOK anOK = new TBidOK();
									anOK.mReqID = aReqID;
									anOK.mWeight = aWeight;
									anOK.mECPM = anECPM;
									anOK.mPackage = aPackage;
									anOK.mInstalled = anInstalled;
									anOK.mDailyMax = aDailyMax;
									anOK.mPromoID = aPromoId;
									aFinalBids.add(anOK);
								}
							}
							
							// Once the summed shows of package offers reach GS_TOTAL_MAX_SHOW, no
							// bid is given, even if offers survived.
							if (aTotalShow >= AdsSettings.GS_TOTAL_MAX_SHOW)
							{
								GSLogger.d("BidHelper Max show");
								theListener.BidFailed("No bid found");
								return;
							}
							
							if (aFinalBids.size() > 0)
							{
								int acc = 0;
								
								for(TBidOK anOK : aFinalBids)
									acc += anOK.mWeight;
							
								if (acc > 0)
								{								
									// Weighted pick. With weights 1, 3 and 0 the total is 4: a
									// random 0 picks the first offer, and 2 gives 2-1=1 and then
									// 1-3=-2, picking the second. Each offer wins with probability
									// weight over total, and weight-0 offers are never picked.
									int aRandom = (int)Math.floor(Math.random() * acc);
									acc = aRandom;
									for(TBidOK anOK : aFinalBids)
									{
										acc -= anOK.mWeight;
										
										if (acc < 0)
										{
											// Caches the winner in the static fields for
											// PrepareBid's shortcut.
											mCents = anOK.mECPM;
											mCentsDate = GetDate();
											
											mReqID = anOK.mReqID;
											mImpressionID = anImpressionID;
											mPromo = anOK.mPromoID;
											
											theListener.BidResult(anOK.mECPM, anOK.mReqID, anImpressionID, anOK.mPromoID);
											return;
										}
									}
								}
							}
							
							// Reached when nothing survived or all weights were 0.
							GSLogger.d("BidHelper No bid");
							theListener.BidFailed("No bid found");
						}
						catch(Exception e)
						{
							GSLogger.d("BidHelper Exception");
							theListener.BidFailed(e.getMessage());
						}
					}
					
					@Override
					public void OnError(String theResult) 
					{
						GSLogger.d("BidHelper OnError");
						theListener.BidFailed(theResult);
					}
		});
	}
	
	public void		OnWon()
	{
		// Increments today's win count and persists it; the next PrepareBid reloads it and sends
		// it as wins.
		mWins++;
		
		try
		{
			Save(mIntegration.GetAds().GetContext());
		}
		catch(Exception e)
		{
			GSLogger.w("Failed OnWon: " + e.getMessage());
		}
	}
}
