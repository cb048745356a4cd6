/*
 * Bids for one ad slot through a remote OpenRTB-style bidder. setSlot finds the FacebookIntegration.
 * request waits for that integration's bidder token, builds a JSON request with getOrtbRequest, posts
 * it and reports the price in cents plus the ad markup to the RewardedAuction. The auction later calls
 * onWon or onFailed, which fire the win or loss notice URLs taken from the bid response, and
 * CreateDisplayer hands the markup to an FBDisplayer. mLostURL, mAlreadyLost and mLostReason are
 * shared between the HTTP callback and onFailed, so a loss that comes before the response is held
 * until the loss URL is known.
 */
package com.elravo.giads.mediators.facebook;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elravo.giads.Integration;
import com.elravo.giads.rewarded.RewardedBidder;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.auctions.RewardedAuction;
import com.elravo.giads.rewarded.auctions.RewardedAuctionResult;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.utils.GIAsync;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GIHTTPListener;
import com.elravo.giservices.utils.GILogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookMediator implements RewardedBidder
{
    private FacebookIntegration	mFacebookIntegration;
    private String			mSlotID;
    private String			mWinURL;
    private String			mLostURL;
    /**
     * Set when onFailed runs before a bid response has supplied mLostURL; the response handler then
     * sends the held loss instead of bidding.
     */
    private boolean			mAlreadyLost;
    private FailReason		mLostReason;


    public FacebookMediator(String theSlotID)
    {
        mSlotID = theSlotID;
        mAlreadyLost = false;
    }

    @Override
    public void		setSlot(final AdsSlot theSlot)
    {
        // Scans every integration of the slot's ads; if several are FacebookIntegration, the last one is
        // kept, and request and CreateDisplayer use it.
        for(Integration anIntegration : theSlot.GetAds().GetIntegrations())
            if (anIntegration instanceof FacebookIntegration)
                mFacebookIntegration = (FacebookIntegration)anIntegration;

        if (mFacebookIntegration == null)
        {
            GILogger.w("Can't bind fb bidder to slot - no integration registered");
            return;
        }

		GILogger.d("FacebookMediator binded to slot");
	}
	
	@Override
	public void		request(final RewardedAuction theAuction)
	{
		new GIAsync(new Runnable() {
			@Override
			public void run() 
			{
                // Polls for the bidder token, sleeping REQUESTS_TIMEOUT milliseconds per try for
                // up to MAX_REQUESTS tries, then goes on even if the token is still empty. An
                // interrupted sleep skips that round's decrement.
                int aTimeout = AdsSettings.MAX_REQUESTS;
                while(mFacebookIntegration.GetBidderToken().isEmpty())
                {
                    try { Thread.sleep(AdsSettings.REQUESTS_TIMEOUT); aTimeout--;} catch (Exception e) {};

                    if (aTimeout <= 0)
                        break;
                }

                // The integration's slot ID becomes the impression tagid, its app ID becomes the
                // publisher and platform id, and BIDDER_TIMEOUT is sent as tmax.
                String bidRequest = getOrtbRequest(mFacebookIntegration.GetActivity(), mFacebookIntegration.GetSlotID(), mFacebookIntegration.GetAppID(), AdsSettings.BIDDER_TIMEOUT);
                GILogger.d("bid request: " + bidRequest);

                String bidderURL = AdsSettings.BIDDER_URL;

                GIHTTPHelper aHelper = new GIHTTPHelper(bidderURL);
                aHelper.SetPostData(bidRequest);
                aHelper.MakeRequest(false, new GIHTTPListener() {
                    @Override
                    public void OnSuccess(String theResult)
                    {
                        GILogger.d("On got response: " + theResult);
                        try
                        {
                            // Dig down to get value:
                            JSONObject jsonObject = new JSONObject(theResult);
                            // Takes only the first bid of the first seat. A missing array, or a
                            // missing price, nurl, lurl or adm, throws and is reported through
                            // onBidFailed.
                            JSONObject jsonBid = jsonObject.getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0);

                            double price = jsonBid.getDouble("price");
                            mWinURL = jsonBid.getString("nurl");
                            mLostURL = jsonBid.getString("lurl");
                            String adm = jsonBid.getString("adm");

                            GILogger.d("FB Result: " + price + " adm: " + adm + " urls: " + mWinURL + " / " + mLostURL);

                            // A loss reported before this response left mAlreadyLost set, so the
                            // loss notice is sent now with the stored reason and the bid never
                            // reaches the auction.
                            if (mLostURL != null && mAlreadyLost)
                            {
                                onFailed(mLostReason);
                                return;
                            }

                            // Turns the price into whole cents by truncation of its decimal form:
                            // 1.239 becomes 123.9, then 123, and 0.29 becomes 29.
                            theAuction.onBid(FacebookMediator.this, BigDecimal.valueOf(price).movePointRight(2).intValue(), adm);
                        }
                        catch(Exception e)
                        {
                            GILogger.d("On got error: " + e.getMessage());
                            theAuction.onBidFailed(FacebookMediator.this, e.getMessage());
                        }
                    }

					@Override
                    public void OnError(String theResult)
                    {
                        GILogger.d("On got error: " + theResult);
                        theAuction.onBidFailed(FacebookMediator.this, theResult);
					}
				});      			
			}
		});		
	}

    @Override
    public void onWon()
    {
        GILogger.d("FB notifying of win");

        // Fires the nurl from the bid response; the reply is only logged, so a failed notice
        // changes nothing.
        GIHTTPHelper aHelper = new GIHTTPHelper(mWinURL);
        aHelper.MakeRequest(false, new GIHTTPListener()
        {
            @Override
            public void OnSuccess(String string)
            {
                GILogger.d("OnWon success: " + string);
            }

            @Override
            public void OnError(String string)
            {
                GILogger.d("OnWon error: " + string);
            }
        });
    }

    /**
     * Maps the auction's loss reason to the numeric code put into the loss URL; any other reason
     * maps to 9.
     */
    public int      GetFBCode(FailReason theReason)
    {
        switch(theReason)
        {
            case BID_TIMEOUT:           return 2;
            case INVALID_BID:           return 3;
            case NOT_HIGHEST_BID:       return 102;
            default:                    return 9;
        }
    }

    @Override
    public void onFailed(FailReason theReason)
    {
        GILogger.d("FB notifying of lost");

        // No response yet, so the reason is stored and the notice is deferred; the bid response
        // handler calls back here once mLostURL is set.
        if (mLostURL == null)
        {
            mAlreadyLost = true;
            mLostReason = theReason;
            return;
        }

        int code = GetFBCode(theReason);
        // Substitutes the code into the ${AUCTION_LOSS} macro, so NOT_HIGHEST_BID puts 102 there.
        // The field itself is overwritten, so a later call finds no macro left and reuses the
        // first code.
        mLostURL = mLostURL.replace("${AUCTION_LOSS}", Integer.toString(code));

        GIHTTPHelper aHelper = new GIHTTPHelper(mLostURL);
        aHelper.MakeRequest(false, new GIHTTPListener()
        {
            @Override
            public void OnSuccess(String string)
            {
                GILogger.d("OnWon success: " + string);
            }

            @Override
            public void OnError(String string)
            {
                GILogger.d("OnWon error: " + string);
            }
        });
    }

    @Override
    public AdsDisplayer		CreateDisplayer(RewardedAuctionResult theResult)
    {
        // Casts the auction's result data to String, matching the adm markup this bidder gave to
        // onBid; any other type would throw ClassCastException.
        return new FBDisplayer(mFacebookIntegration, theResult.ads, this, (String)theResult.url);
    }

    @Override
    public String           GetNetwork()
    {
        return "FB";
    }

    @Override
    public String           getBidInfo()
    {
        return "";
    }

    @Override
    public String           GetNetworkKey()
    {
        return mSlotID;
    }
    @Override
    public String 	        toString()
    {
        return GetNetwork();
    }

    /**
     * Builds the request from package info, screen size, build fields, carrier, advertising ID and
     * the bidder token. Any exception is logged and an empty string is returned, which request still
     * posts.
     */
    private String getOrtbRequest(Context theContext, String theSlotID, String thePlacementId, int theTimeout)
    {
        try
        {
            PackageInfo packageInfo = mFacebookIntegration.GetActivity().getPackageManager().getPackageInfo(theContext.getPackageName(), 0);

            String userIpAddress = null;

            // Walks every interface and keeps the last non-loopback address seen, dropping any '%'
            // scope suffix; fe80::1%wlan0 becomes fe80::1.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses()))
                {
                    if (inetAddress.isLoopbackAddress())
                        continue;

                    String sAddr = inetAddress.getHostAddress();
                    userIpAddress = TextUtils.split(sAddr, "%")[0];
                }
            }

            TelephonyManager telephonyManager = (TelephonyManager) theContext.getSystemService(Context.TELEPHONY_SERVICE);
            String carrier = telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null;
            // getAdvertisingIdInfo blocks and must not run on the main thread; request reaches it from
            // its GIAsync runnable.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(theContext);

            JSONObject jsonObj = new JSONObject();
            // Field names follow OpenRTB: at 1 asks for a first-price auction and video linearity
            // 2 marks non-linear. dnt is 1 when no advertising ID info exists or limit ad tracking
            // is on, and ifa still carries the ID in that case.
            jsonObj
                    .put("id", AdsSettings.BIDDER_REQ_ID)
                .put("imp", new JSONArray()
                        .put(new JSONObject()
                            .put("id", AdsSettings.BIDDER_SLOT_ID)
                            .put("tagid", theSlotID)
                            .put("video", new JSONObject()
                                .put("h", theContext.getResources().getDisplayMetrics().heightPixels)
                                .put("w", theContext.getResources().getDisplayMetrics().widthPixels)
                                .put("linearity", 2))))
                .put("app", new JSONObject()
                    .put("bundle", packageInfo.packageName)
                    .put("ver", packageInfo.versionName)
                    .put("publisher", new JSONObject()
                        .put("id", thePlacementId)))
                .put("device", new JSONObject()
                    .put("ua", System.getProperty("http.agent"))
                    .put("make", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("os", "Android")
                    .put("osv", Build.VERSION.RELEASE)
                    .put("h", theContext.getResources().getDisplayMetrics().heightPixels)
                    .put("w", theContext.getResources().getDisplayMetrics().widthPixels)
                    .put("carrier", carrier)
                    .put("ifa", adInfo == null ? "" : adInfo.getId())
                    .put("dnt", adInfo == null || adInfo.isLimitAdTrackingEnabled() ? 1 : 0))
                .put("user", new JSONObject().put("buyeruid", mFacebookIntegration.GetBidderToken()))
                .put("regs", new JSONObject()
                        .put("coppa", 0))
                .put("at", 1)
                .put("test", AdsSettings.IS_TEST)
                .put("tmax", theTimeout)
                .put("ext", new JSONObject().put("platformid", thePlacementId));

            return jsonObj.toString();
        }
        catch (Exception e)
        {
            GILogger.e("Failed to prepare bid: " + e.getMessage());
            return "";
        }
    }
}
