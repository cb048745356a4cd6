/*
 * Shows an in-house rewarded ad full screen: first a video on a SurfaceView, then a web page in a
 * WebView, with a close button and an optional open-in-app button. onCreate reads the video, page
 * and meta locations from the launching intent and loads the meta JSON. It then styles the views
 * through HasSetting, GetSettingInt and GetSettingString. ShowVideo prepares a MediaPlayer once
 * the surface exists and counts down the remaining seconds. At completion or skip, StopVideo swaps
 * to the page and may lock the close button behind a countdown. Closing after the video returns
 * RESULT_OK with give_reward and give_clicked.
 */
package com.elravo.giads.mediators.gi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;


import com.elravo.giads.R;
import com.elravo.giads.utils.AdsDisplayMode;
import com.elravo.giservices.GIServices;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.utils.AdsOrientation;
import com.elravo.giservices.utils.GILogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;


public class GIInhouseActivity extends Activity
{
	/**
	 * Data source given to MediaPlayer.setDataSource in ShowVideo.
	 */
	private String mVideoURL = "";
	/**
	 * Page shown after the video. In WEBVIEW mode it replaces METAURL in the bundled HTML.
	 */
	private String mFinalURL = "";
	/**
	 * File path the meta JSON is read from in every mode except WEBVIEW.
	 */
	private String mMetaURL = "";
	/**
	 * Joined with mAppID into the c parameter that is appended to one tracked link prefix in
	 * shouldOverrideUrlLoading.
	 */
	private String mAdID = "";
	private String mAppID = "";
	/**
	 * Shared by the playback countdown and the close countdown. Each start replaces it, and
	 * FinishActivity cancels it.
	 */
	private Timer mTimer = null;
	/**
	 * Set at the end of StopVideo. The close button and the back key give the reward only once
	 * this is true.
	 */
	private boolean mVideoFinished = false;
	/**
	 * Set when the page navigates to the tracked link prefix; returned as give_clicked.
	 */
	private boolean mVideoClicked = false;
	private AdsDisplayMode mDisplayMode;
	private MediaPlayer mPlayer = null;
	/**
	 * Source of all styling and behavior settings. When it is null, HasSetting returns false and
	 * the getters return 0 or an empty string.
	 */
	private JSONObject mMetaJSON = null;
	
	/**
	 * Seconds the close button stays locked after the video; 0 means there is no countdown.
	 */
	private int mTimeoutToClose = 0;
	/**
	 * When true, the close button stays hidden until the countdown ends instead of showing the
	 * remaining seconds.
	 */
	private boolean mTimeoutToCloseInvisible = false;
	/**
	 * True while the close countdown runs. It blocks both the close button and the rewarding back
	 * press.
	 */
	private boolean mTimeoutWorking = false;
	
	/**
	 * Set once a page whose URL starts with http has finished loading. Only after that can link
	 * clicks be redirected to the app scheme.
	 */
	private boolean mWaitingClick = false;
	
	/**
	 * True when landscape was chosen. ShowVideo uses it to swap the screen sides before fitting
	 * the video.
	 */
	private boolean mHorizontal = false;
	
	/**
	 * Static, so it keeps its value across instances. onCreate sets it to 20 while it is still
	 * unset at 0.
	 */
	private static float mButtonFontSize;

	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState)
	{
		// The title feature is requested before super.onCreate and setContentView, because window
		// features must be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// All and Rotate lock the orientation the screen has now: a screen wider than it is tall
		// gives landscape. Landscape and Portrait below force their own orientation.
		if(AdsSettings.ALLOWED_ORIENTATION == AdsOrientation.All || AdsSettings.ALLOWED_ORIENTATION == AdsOrientation.Rotate)
		{
			if (this.getResources().getDisplayMetrics().widthPixels > this.getResources().getDisplayMetrics().heightPixels)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				mHorizontal = true;
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				mHorizontal = false;
			}
		}
		if(AdsSettings.ALLOWED_ORIENTATION == AdsOrientation.Landscape)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			mHorizontal = true;
		}
		if(AdsSettings.ALLOWED_ORIENTATION == AdsOrientation.Portrait)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			mHorizontal = false;
		}
		
  		super.onCreate(savedInstanceState);
  		
  		mMetaJSON = null;
  		
  		Intent aIntent = getIntent();  		
  		
  		if(aIntent != null)
  		{
  			mVideoURL = aIntent.getStringExtra("gi_video_url");
  			GILogger.d("Starting video activity with url: " + mVideoURL);
  			mFinalURL = aIntent.getStringExtra("gi_final_url");
  			GILogger.d("Container will be: " + mFinalURL);
  			mMetaURL = aIntent.getStringExtra("gi_meta_url");
  			GILogger.d("Meta will be: " + mMetaURL);
  			mAdID = aIntent.getStringExtra("gi_ad_id");
  			GILogger.d("Ad ID will be: " + mAdID);
  			mAppID = aIntent.getStringExtra("gi_app_id");
  			GILogger.d("App ID will be: " + mAppID);
  			// The int extra indexes AdsDisplayMode.values() and defaults to the first constant. An
  			// out-of-range value throws ArrayIndexOutOfBoundsException.
  			mDisplayMode = AdsDisplayMode.values()[aIntent.getIntExtra("gi_ad_mode", 0)];
  			GILogger.d("Display mode: " + mDisplayMode);
  			if(mDisplayMode == AdsDisplayMode.WEBVIEW)
  			{
  				// WEBVIEW mode takes the meta from the webview_meta setting first, then falls back
  				// to the bundled gigs/webview_meta.json asset.
  				mMetaJSON = GIServices.GetInstance() != null ? GIServices.GetInstance().GetSettings().GetSettingJSON("webview_meta") : null;
  				if(mMetaJSON == null)
  				try
	    		{
					String aJSONString = LoadAssetFile("gigs/webview_meta.json");
					mMetaJSON = new JSONObject(aJSONString);
	    		}
	    		catch (Exception aException)
	    		{
	    			GILogger.d("Can't find/parse meta: " + aException.getMessage());
	    		}
  			}
  			else
  			try
    		{
				// Other modes read the meta JSON from the file at gi_meta_url. A missing or
				// unparsable file leaves mMetaJSON null, so every setting takes its default.
				String aJSONString = LoadFile(mMetaURL);
				mMetaJSON = new JSONObject(aJSONString);
    		}
    		catch (Exception aException)
    		{
    			GILogger.d("Can't find/parse meta: " + aException.getMessage());
    		}
  		}
  		else
  			GILogger.e("Video Activity started without intent");

        // Fullscreen flags together with the immersive UI flags keep the status and navigation
        // bars hidden during playback.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

  	    View decorView = getWindow().getDecorView();
  	    // Hide the status and navigation bars (immersive mode).
  	    int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
  	    		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
  	    		| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
  	    		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
  	    		| View.SYSTEM_UI_FLAG_FULLSCREEN
  	    		| View.SYSTEM_UI_FLAG_IMMERSIVE;
  	    decorView.setSystemUiVisibility(uiOptions);
  	    
  		setContentView(R.layout.activity_gsinhouse);  		
  		
  		FrameLayout aButtonCloseFrame = findViewById(R.id.ButtonCloseFrame);
  		final Button aButtonClose = findViewById(R.id.ButtonClose);
  		final FrameLayout aButtonAppFrame = findViewById(R.id.ButtonAppFrame);
  		final Button aButtonApp = findViewById(R.id.ButtonApp);
  		
  		aButtonApp.setOnClickListener(new View.OnClickListener() 
  		{
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View view) 
            {
                if (HasSetting("view_in_app_adaptive") && ((WebView) findViewById(R.id.webview)).getUrl() != null) 
                {
                    String aURL = ((WebView) findViewById(R.id.webview)).getUrl();
                    if (aURL.startsWith("http://")) 
                    {
                        aURL = aURL.substring(7);
                    }
                    if (aURL.startsWith("https://")) 
                    {
                        aURL = aURL.substring(8);
                    }

                    aURL = GetSettingString("view_in_app_adaptive") + aURL + GetSettingString("view_in_app_adaptive_postfix");
                    GILogger.d("Final url to start scheme: " + aURL);

                    try 
                    {
                        Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aURL));
                        aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(aIntent);
                        // Returns whether or not the launch succeeds, so the fixed scheme below is
                        // tried only when the adaptive branch does not apply.
                        return;
                    }
                    catch (Exception aException) 
                    {
                        return;
                    }
                }
                try
                {
                    // Fallback that opens the fixed view_in_app_scheme. A failure to start it is
                    // ignored.
                    Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( GetSettingString("view_in_app_scheme") ));
                    aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(aIntent);
                }
                catch(Exception aException)
                {
                    return;
                }
            }
        });
  		
  		// When this autodetect setting is 1, fixed view-in-app values are written into the meta.
  		// Each put has its own catch, so one failing put does not stop the rest.
  		if(GIServices.GetInstance() != null && GIServices.GetInstance().GetSettings().GetSettingInt("amazon_autodetect", 0) == 1)
  		{
  			try{mMetaJSON.put("view_in_app", 1);}catch(Exception aException){}
  			try{mMetaJSON.put("view_in_app_text", " View in App ");}catch(Exception aException){}
  			try{mMetaJSON.put("view_in_app_adaptive", "com.amazon.mobile.shopping.web://");}catch(Exception aException){}
  			try{mMetaJSON.put("view_in_app_adaptive_postfix", "&channel=gi");}catch(Exception aException){}
  			try{mMetaJSON.put("view_in_app_scheme", "com.amazon.mobile.shopping.web://amazon.com/stores/page/STORE_PAGE_ID");}catch(Exception aException){}
  			try{mMetaJSON.put("view_in_app_by_click", 1);}catch(Exception aException){}
  		}
  		
  		// The app button appears only when view_in_app is 1 and an exported activity can handle
  		// view_in_app_scheme. Otherwise its frame is removed from the layout.
  		if(GetSettingInt("view_in_app") == 1 && IsSchemeSupported( GetSettingString("view_in_app_scheme") ))
  		{
  			aButtonApp.setVisibility(View.VISIBLE);
  			aButtonAppFrame.setVisibility(View.VISIBLE);
  			if(HasSetting("view_in_app_text"))
  	  			aButtonApp.setText(GetSettingString("view_in_app_text"));
  		}
  		else
  		{
  			aButtonApp.setVisibility(View.GONE);
  			aButtonAppFrame.setVisibility(View.GONE);
  		}
  		
  		// Colors go through Color.parseColor. The defaults are a yellow border, white text and a
  		// black background.
  		if(HasSetting("bordercolor"))
  		{
  			aButtonCloseFrame.setBackgroundColor(Color.parseColor(GetSettingString("bordercolor")));
  			aButtonAppFrame.setBackgroundColor(Color.parseColor(GetSettingString("bordercolor")));
  		}
  		else
  		{
  			aButtonCloseFrame.setBackgroundColor(Color.parseColor("#ffff00"));
  			aButtonAppFrame.setBackgroundColor(Color.parseColor("#ffff00"));
  		}
  		
  		// The first instance sets the static size to 20. It is applied only when the meta has no
  		// fontsize.
  		if(mButtonFontSize <= 0.1)
  			mButtonFontSize = 20;
  		
  		if(HasSetting("fontsize"))
  		{
  			aButtonClose.setTextSize(GetSettingInt("fontsize"));
  			aButtonApp.setTextSize(GetSettingInt("fontsize"));
  		}
  		else 
  		if(mButtonFontSize > 0.1)
  		{
  			aButtonClose.setTextSize(mButtonFontSize);
  			aButtonApp.setTextSize(mButtonFontSize);
  		}
  		
  		if(HasSetting("fontcolor"))
  		{
  			aButtonClose.setTextColor(Color.parseColor(GetSettingString("fontcolor")));
  			aButtonApp.setTextColor(Color.parseColor(GetSettingString("fontcolor")));
  		}
  		else
  		{
  			aButtonClose.setTextColor(Color.parseColor("#ffffff"));
  			aButtonApp.setTextColor(Color.parseColor("#ffffff"));
  		}
  		
  		if(HasSetting("backcolor"))
  		{
  			aButtonClose.setBackgroundColor(Color.parseColor(GetSettingString("backcolor")));
  			aButtonApp.setBackgroundColor(Color.parseColor(GetSettingString("backcolor")));
  		}
  		else
  		{
  			aButtonClose.setBackgroundColor(Color.parseColor("#000000"));
  			aButtonApp.setBackgroundColor(Color.parseColor("#000000"));
  		}
  		
  		// bordersize pads each frame on all sides, so the frame's background color shows as a
  		// border around its button.
  		if(HasSetting("bordersize"))
  		{
  			int aBorderSize = GetSettingInt("bordersize");
  	  		aButtonCloseFrame.setPadding(aBorderSize, aBorderSize, aBorderSize, aBorderSize);
  	  		aButtonAppFrame.setPadding(aBorderSize, aBorderSize, aBorderSize, aBorderSize);
  		}
  		else
  		{
  			aButtonCloseFrame.setPadding(0, 0, 0, 0);
  			aButtonAppFrame.setPadding(0, 0, 0, 0);
  		}
  		
  		// gravity places the close frame: 0 is right, 1 left, 2 bottom and 3 bottom right. Any
  		// other value leaves gravity unset. The margin applies to both frames. Without the
  		// setting, both frames get 20 on every side and the close frame goes right.
  		if(HasSetting("gravity"))
  		{
  	  		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  	  		FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  	  		int aMargin = GetSettingInt("margin");
  	  		p.bottomMargin = aMargin;
  	  		p.topMargin = aMargin;
  	  		p.leftMargin = aMargin;
  	  		p.rightMargin = aMargin;
  	  		p2.bottomMargin = aMargin;
  	  		p2.topMargin = aMargin;
  	  		p2.leftMargin = aMargin;
  	  		p2.rightMargin = aMargin;
  	  		aButtonAppFrame.setLayoutParams(p2);
  	  		int aGravity = GetSettingInt("gravity");
  	  		if(aGravity == 0)
  	  			p.gravity = Gravity.RIGHT;
  	  		if(aGravity == 1)
  	  			p.gravity = Gravity.LEFT;
  	  		if(aGravity == 2)
  	  			p.gravity = Gravity.BOTTOM;
  	  		if(aGravity == 3)
  	  			p.gravity = Gravity.RIGHT | Gravity.BOTTOM;
  	  		aButtonCloseFrame.setLayoutParams(p);
  		}
  		else
  		{
  			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  			FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  			p.bottomMargin = 20;
  	  		p.topMargin = 20;
  	  		p.leftMargin = 20;
  	  		p.rightMargin = 20;
  	  		p2.bottomMargin = 20;
  	  		p2.topMargin = 20;
  	  		p2.leftMargin = 20;
  	  		p2.rightMargin = 20;
  	  		aButtonAppFrame.setLayoutParams(p2);
  	  		p.gravity = Gravity.RIGHT;
  	  		aButtonCloseFrame.setLayoutParams(p);
  		}
  		
  		// close_timeout is a number of seconds that StopVideo counts down before enabling close.
  		if(HasSetting("close_timeout"))
  			mTimeoutToClose = GetSettingInt("close_timeout");
  		else  			
  			mTimeoutToClose = 0;
  		
  		// Only the value 1 hides the button during the countdown.
  		if(HasSetting("close_invisible"))
  			mTimeoutToCloseInvisible = (GetSettingInt("close_invisible") == 1);
  		else  			
  			mTimeoutToCloseInvisible = false;
  		
  		// The close button does nothing until the video has finished and any countdown has ended.
  		// It then returns the reward, plus whether the tracked link was clicked.
  		aButtonClose.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
            	if(mVideoFinished && !mTimeoutWorking)
            	{
	                Intent aIntent = new Intent();
	                aIntent.putExtra("give_reward", 1);
	                aIntent.putExtra("give_clicked", mVideoClicked ? 1 : 0);
	                GIInhouseActivity.this.setResult(RESULT_OK, aIntent);
	                
	                FinishActivity();
            	}
            }
        });
  		
  		// Preroll hides the close button. It ends by tapping the video, by video completion or by
  		// the back key.
  		if(mDisplayMode == AdsDisplayMode.PREROLL)
  		{
  			aButtonClose.setVisibility(View.GONE);
  			aButtonCloseFrame.setVisibility(View.GONE);
  		}
  		else
  		{
  			aButtonClose.setVisibility(View.VISIBLE);
  			aButtonCloseFrame.setVisibility(View.VISIBLE);
  		}
  		
  		WebView aWebView = findViewById(R.id.webview);	
  		
  		// The Safe Browsing toggle exists only from API 26.
  		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
  		{
  			aWebView.getSettings().setSafeBrowsingEnabled(false);
  		}
  		
  		aWebView.getSettings().setJavaScriptEnabled(true);
  		
  		// header sets the web view's top margin; the default is 0.
  		if(HasSetting("header"))
  		{
	  		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	  		p.topMargin = GetSettingInt("header");
	  		FrameLayout aFrame = findViewById(R.id.topmargin);
	  		aWebView.setLayoutParams(p);
  		}
  		else
  		{
  			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	  		p.topMargin = 0;
	  		FrameLayout aFrame = findViewById(R.id.topmargin);
	  		aWebView.setLayoutParams(p);
  		}
  		
  		if(HasSetting("headercolor"))
  		{
  			RelativeLayout aTopHeader = findViewById(R.id.topheader);
  			aTopHeader.setBackgroundColor(Color.parseColor(GetSettingString("headercolor")));
  		}
  		else
  		{
  			RelativeLayout aTopHeader = findViewById(R.id.topheader);
  			aTopHeader.setBackgroundColor(Color.parseColor("#000000"));
  		}
  		
  		// Reset here so that only a page that finishes loading from now on enables click
  		// redirection.
  		mWaitingClick = false;

  		aWebView.getSettings().setAllowFileAccess(true);
  		
		aWebView.setWebViewClient
		(
			new WebViewClient()
			{
				@Override
			    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) 
				{
			        GILogger.e("GIInhouseActivity: onReceivedError: " + error.getDescription() + " (code: " + error.getErrorCode() + "), request: " + request.getUrl());
			    }
				
				@SuppressWarnings("deprecation")
			    @Override
			    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			    {
				        GILogger.e("GIInhouseActivity: onReceivedError: " + description + " (" + errorCode + "), url: " + failingUrl);
			    }

				// Only after an http page loads do later navigations count as user clicks for the
				// app redirect.
				public void onPageFinished(WebView view, String url)
				{
					GILogger.d("Finished loading url: " + url);
					if(url.startsWith("http"))
						mWaitingClick = true;
				}
				
				// Every URL is handled here and true is always returned, so the WebView never
				// navigates on its own. Market links go to an external intent, and all other URLs
				// are loaded through view.loadUrl.
				@Override
			    public boolean shouldOverrideUrlLoading (WebView view, String url)
				{
					GILogger.d("Overriding url: " + url);
					// Market links never load in the page, even when no app can open them.
					if(url.startsWith("market://"))
					{
						GILogger.d("it starts with market, false");
						
						try
						{
							Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(aIntent);
							return true;
						}
						catch(Exception aFailedMarketException)
						{
							GILogger.w("Failed to open market intent");
						}
					
						return true;
					}
					else
					if(url.startsWith("https://app.appsflyer.com/"))
					{
						// For this link prefix, the app and ad IDs are appended as c=appId_adId
						// and the click is recorded for the reward result. For example, app 7 and
						// ad 42 add &c=7_42.
						url += "&c=" + mAppID + "_" + mAdID;
						GILogger.d("Enlarged url: " + url);
						mVideoClicked = true;
					}
					else
					if(mWaitingClick && (GetSettingInt("view_in_app") == 1) && (GetSettingInt("view_in_app_by_click") == 1) && (HasSetting("view_in_app_adaptive")) && IsSchemeSupported(GetSettingString("view_in_app_adaptive")))
					{
						String aURL = url;
						
						if(aURL.startsWith("http://"))
							aURL = aURL.substring(7);
						if(aURL.startsWith("https://"))
							aURL = aURL.substring(8);
										
						aURL = GetSettingString("view_in_app_adaptive") + aURL + GetSettingString("view_in_app_adaptive_postfix") ;
						GILogger.d("Final url to start scheme: " + aURL);

						try
						{
							Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aURL));
							aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(aIntent);
						}
						catch(Exception aException)
						{							
						}
					}
				
					GILogger.d("simple url");
					// Reached for every non-market URL, including after the app launch above.
					view.loadUrl(url);

					return true;
			    }
			}
		);

		// Add the JavaScript interface to communicate with HTML
        aWebView.addJavascriptInterface(new InhouseJsBridge(this), "GIJS");
		
		// WEBVIEW mode prefers the bundled gigs/webview.html with METAURL replaced by the final
		// URL. It loads the URL directly when that asset is empty or missing. Other modes preload
		// the page here only when precache_webview is 1; otherwise StopVideo loads it.
		if(mDisplayMode == AdsDisplayMode.WEBVIEW)
		{
			String aDataHTML = LoadAssetFile("gigs/webview.html");
			if(!aDataHTML.isEmpty())
			{
				GILogger.d("Found embeded webview");
				aDataHTML = aDataHTML.replace("METAURL", mFinalURL);
				aWebView.loadData(aDataHTML, null, null);
			}
			else
			{
				GILogger.d("Failed to find embeded webview, using straight url");
				aWebView.loadUrl(mFinalURL);
			}
		}
		else
		if(GetSettingInt("precache_webview") == 1)
			aWebView.loadUrl(mFinalURL);
		
		// The page and its header stay hidden until StopVideo reveals them.
		aWebView.setVisibility(View.GONE);
        
        RelativeLayout aRLHeader = findViewById(R.id.topheader);
        aRLHeader.setVisibility(View.GONE);
        
        mVideoFinished = false;
        
		// skip_video and WEBVIEW mode go straight to StopVideo. In preroll mode that call ends the
		// activity at once.
		if(GetSettingInt("skip_video") == 1 || mDisplayMode == AdsDisplayMode.WEBVIEW)
		{
			StopVideo();
		}
		else
			ShowVideo();
	}
	
	/**
	 * Resolves a VIEW intent for the string and returns true only if the matched activity is
	 * exported. When nothing matches, resolveActivityInfo returns null and the exception that
	 * follows gives false, as does a parse error.
	 */
	public boolean IsSchemeSupported(String aScheme)
	{
        try
        {
            Intent aTestIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( aScheme ));
            aTestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityInfo aActivityInfo = aTestIntent.resolveActivityInfo(getPackageManager(), 0);
            if(aActivityInfo.exported)
            	return true;
        }
        catch(Exception aException)
        {
        	
        }
        return false;
	}
	
    /**
     * False whenever the meta JSON is null.
     */
    public boolean HasSetting(String aName) 
    {
    	if(mMetaJSON != null)
    		return mMetaJSON.has(aName);
    	return false;
    }
    
    /**
     * Returns 0 for a null meta, a missing key, or a value JSONObject cannot read as an int.
     * Callers therefore cannot tell an explicit 0 from an absent setting.
     */
    public int GetSettingInt(String aName) 
    {
    	if(mMetaJSON != null)
    	try
    	{
    		return mMetaJSON.getInt(aName); 
    	}
    	catch (Exception aException)
    	{
    		return 0;
    	}
    	return 0;
    }
    
    /**
     * Returns an empty string for a null meta or a missing key.
     */
    public String GetSettingString(String aName) 
    {
    	if(mMetaJSON != null)
    	try
    	{
    		return mMetaJSON.getString(aName);
    	}
    	catch (Exception aException)
    	{
    		return "";
    	}
    	return "";
    }
    
    /**
     * Reads an asset line by line and adds a newline after each line, so even a one-line file ends
     * with one. Any failure is logged and whatever was read so far is returned, which is empty for
     * a missing asset. The close in finally catches its own exception when the reader was never
     * opened.
     */
    public String LoadAssetFile( String fileName ){		
    	StringBuilder text = new StringBuilder();
    	
    	BufferedReader br = null;
    	try {
    		br = new BufferedReader(new InputStreamReader(getAssets().open(fileName)));        
    		String line;
    		while ((line = br.readLine()) != null) 
    		{
    			text.append(line);
    			text.append('\n');
    		}
    	} 
    	catch (Exception e) 
    	{
    		GILogger.d("Failed to load file: " + e.getMessage());
    		e.printStackTrace();
    	}
    	finally 
    	{
    		try 
    		{
    			br.close();
    		} 
    		catch (Exception e) 
    		{

    		}
    	}
    	return text.toString();
	}
    
    /**
     * Works like LoadAssetFile, but reads a filesystem path instead of an asset.
     */
    public String LoadFile( String fileName )
    {		
    	StringBuilder text = new StringBuilder();
    	
    	BufferedReader br = null;
    	try 
    	{
    		br = new BufferedReader(new FileReader(fileName));        
    		String line;
    		while ((line = br.readLine()) != null) 
    		{
    			text.append(line);
    			text.append('\n');
    		}
    	} 
    	catch (Exception e) 
    	{
    		GILogger.d("Failed to load file: " + e.getMessage());
    		e.printStackTrace();
    	}
    	finally 
    	{
    		try 
    		{
    			br.close();
    		} 
    		catch (Exception e) 
    		{

    		}
    	}
    	return text.toString();
    }
	
	/**
	 * Stops and releases the player, cancels the shared timer, then finishes. Both fields are
	 * nulled, so a second call skips them and only calls finish again.
	 */
	public void FinishActivity()
	{
		GILogger.d("Finishing activity");
		try
		{
			if(mPlayer != null)
			{
				if(mPlayer.isPlaying())
					mPlayer.stop();
				mPlayer.release();
			}
			mPlayer = null;
		}
		catch(Exception aException)
		{
			mPlayer = null;
		}
		if(mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
		finish();
	}
	
	/**
	 * In preroll mode, back returns RESULT_OK at once with no reward extras. After the video and
	 * any countdown, it returns the reward the same way the close button does. Otherwise a dialog
	 * asks for confirmation, and confirming finishes without setting a result.
	 */
	public void onBackPressed()
	{
		GILogger.d("onBackPressed");
		
		if (mDisplayMode == AdsDisplayMode.PREROLL)
		{
	        Intent aIntent = new Intent();
	        setResult(RESULT_OK, aIntent);
	        
	        FinishActivity();
		}
		else
	    if(mVideoFinished && !mTimeoutWorking)
        {
            Intent aIntent = new Intent();
            aIntent.putExtra("give_reward", 1);
            aIntent.putExtra("give_clicked", mVideoClicked ? 1 : 0);
            GIInhouseActivity.this.setResult(RESULT_OK, aIntent);
            
            FinishActivity();
        }
        else
		new AlertDialog.Builder(this)
        .setTitle(R.string.gs_cancel_header)
        .setMessage(R.string.gs_cancel_body)
        .setCancelable(true)
        .setNegativeButton(R.string.gs_cancel_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){}})
        .setPositiveButton(R.string.gs_cancel_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){
                FinishActivity();}})
       .show();
	}

	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}
	
	/**
	 * In preroll mode this ends the activity with RESULT_OK. Otherwise it shows the page, may arm
	 * the close countdown, and loads the page if it was not preloaded. mVideoFinished is set
	 * afterwards in both branches.
	 */
	public void StopVideo()
	{
		if (mDisplayMode == AdsDisplayMode.PREROLL)
		{
	        Intent aIntent = new Intent();
	        setResult(RESULT_OK, aIntent);
	        
	        FinishActivity();
		}
		else
		{
	  		final Button aButtonClose = findViewById(R.id.ButtonClose);
	  		final FrameLayout aButtonCloseFrame = findViewById(R.id.ButtonCloseFrame);
	        aButtonClose.setText(" X ");
	        // The countdown runs only for a positive close_timeout. With 0, the button shows X and
	        // works right away.
	        if(mTimeoutToClose > 0)
	        {
	        	if(mTimeoutToCloseInvisible)
	        	{
	        		aButtonClose.setVisibility(View.GONE);
	        		aButtonCloseFrame.setVisibility(View.GONE);
	        	}
	        	else
	        	{
	        		aButtonClose.setVisibility(View.VISIBLE);
	        		aButtonCloseFrame.setVisibility(View.VISIBLE);
	        	}
	        	
	        	// Cancels any timer still running, such as the playback countdown, before reusing
	        	// the shared field.
	        	if(mTimer != null)
            	{
	        		mTimer.cancel();
	        		mTimer = null;
            	}
	        	
        		// The start time is kept in whole seconds. The timer ticks every 500 ms, and each
        		// tick shows close_timeout minus the elapsed whole seconds. For example, 5 with 2
        		// seconds elapsed shows 3.
        		final Long startTimeout = System.currentTimeMillis()/1000;
        		mTimeoutWorking = true;
        		// Count down on the close button until the timeout has passed
	            mTimer = new Timer();
	            mTimer.schedule(new TimerTask()
	            {
	                @Override
	                public void run()
	                {
	                	try
	                	{
	                		// The label changes on the UI thread, because TimerTask runs on the
	                		// timer's own thread.
	                		GIInhouseActivity.this.runOnUiThread(new Runnable()
	                        {
	                            @Override
	                            public void run()
	                            {
	                            	Long curTime = System.currentTimeMillis()/1000;

	                            	int aCloseTime = (int) (mTimeoutToClose - (curTime - startTimeout));
	                                  
	                            	try
	                            	{
	                            		Button aButtonClose = findViewById(R.id.ButtonClose);
	                            		aButtonClose.setText(" " + String.valueOf(aCloseTime) + " ");
	                            	}
	                            	catch(Exception aException)
	                            	{
	                            		
	                            	}
	                            	
	                            	// At zero or below, the button shows X and becomes visible
	                            	// even if it was hidden. The lock then clears and the timer is
	                            	// cancelled.
	                            	if(aCloseTime <= 0)
	    		                  	{
	    	    		        		final Button aButtonClose = findViewById(R.id.ButtonClose);
	    	    		        		final FrameLayout aButtonCloseFrame = findViewById(R.id.ButtonCloseFrame);
	    	    		                aButtonClose.setText(" X ");
	    	    		        		aButtonClose.setVisibility(View.VISIBLE);
    		        					aButtonCloseFrame.setVisibility(View.VISIBLE);
	    		        					
	    			                  	mTimeoutWorking = false;
	    		        					
	    		                  		if(mTimer != null)
	                	            	{
	    		                  			mTimer.cancel();
	    		                  			mTimer = null;
	                	            	}
	    		                  	}
	                            }
	                        });
	                	}
		            	catch(Exception aException)
		            	{
		            	}
	                   
	                }
	              }, 0, 500);
	        }
	        
			SurfaceView aSurface = findViewById(R.id.SurfaceView);
	        aSurface.setVisibility(View.GONE);
	        
	        WebView aWebView = findViewById(R.id.webview);	
	        aWebView.setVisibility(View.VISIBLE);
	        RelativeLayout aRLHeader = findViewById(R.id.topheader);
	        aRLHeader.setVisibility(View.VISIBLE);
	
	        // Loads the page here only when onCreate did not already preload it.
	        if(GetSettingInt("precache_webview") == 0 && mDisplayMode != AdsDisplayMode.WEBVIEW)
	        	aWebView.loadUrl(mFinalURL);
	        
	        GILogger.d("Loaded: " + mFinalURL);
		}
        
        mVideoFinished = true;
	}
	
	/**
	 * Playback waits for the surface. surfaceCreated makes a MediaPlayer for mVideoURL and
	 * prepares it asynchronously. onPrepared sizes and starts the video, completion calls
	 * StopVideo, and an error or exception finishes the activity.
	 */
	public void ShowVideo()
	{
		try
		{
			SurfaceView aView = findViewById(R.id.SurfaceView);
	        
	        aView.setOnClickListener(new View.OnClickListener() 
	        {				
				@Override
				public void onClick(View v) 
				{
					// Tapping the video skips it only in preroll mode.
					if(mDisplayMode == AdsDisplayMode.PREROLL)
						StopVideo();
				}
			});
	                
	        aView.getHolder().addCallback(new SurfaceHolder.Callback() 
	        {
	            @Override
	            public void surfaceCreated(SurfaceHolder holder) 
	            {
	            	try
	            	{
		                MediaPlayer aPlayer = new MediaPlayer();
		                // Stored at once so that FinishActivity can release the player even before
		                // preparation ends.
		                mPlayer = aPlayer;
		                aPlayer.setDisplay(holder);
		
		                try 
		                {
		                    aPlayer.setDataSource(mVideoURL);
		                    aPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
		                    {
	                        @SuppressWarnings("deprecation")
							@Override
		                        public void onPrepared(MediaPlayer mp) 
		                        {
		                            try 
		                            {
		                            	GILogger.d("onPrepared");
		                            	
		                            	Display aDisplay = getWindowManager().getDefaultDisplay();
		                            	Point aSize = new Point();
		                            	aDisplay.getSize(aSize);
		                            	int aWidth = aSize.x;
		                            	int aHeight = aSize.y;
		                            	
		                            	GILogger.d("Size of screen: " + aWidth + "x" + aHeight);
		                            	
		                            	// When landscape was chosen but the display reports a
		                            	// width smaller than the height, the two sides are swapped
		                            	// so the width is the larger.
		                            	if(mHorizontal && aWidth < aHeight)
		                            	{
		                            		int aTmp = aHeight;
		                            		aHeight = aWidth;
		                            		aWidth = aTmp;
		                            		GILogger.d("Corrected to: " + aWidth + "x" + aHeight);
		                            	}
		                            	
		                                int videoWidth = mp.getVideoWidth();
		                                int videoHeight = mp.getVideoHeight();
		                              
		                                float sw = (float) aWidth;
		                                float sh = (float) aHeight;
		                                
		                                // Letterbox fit: a video wider than the screen ratio takes
		                                // the full width and is centered vertically; otherwise it
		                                // takes the full height and is centered horizontally. For
		                                // example, 1920x1080 (ratio 1.78) on 1280x800 (1.6)
		                                // becomes 1280x720, shifted down by 40.
		                                float ar = ((float) videoWidth) / ((float) videoHeight);
		                                
		                                FrameLayout aFrameLayout = findViewById(R.id.FrameLayout01);
		                                
		                                ViewGroup.LayoutParams aParams = aView.getLayoutParams();
		                                // Fit the video into the screen keeping its aspect ratio, centered
		                                if(ar > sw/sh)
		                                {
		                                	aParams.width = aWidth;
		                                	aParams.height = (int) (((float)aWidth) / ar);
		                                	FrameLayout.LayoutParams aMParams = 	(FrameLayout.LayoutParams) aFrameLayout.getLayoutParams();	                       
		                                	aMParams.setMargins(0, (aHeight - aParams.height)/2, 0, 0);
		                                	GILogger.d("Size X " + aParams.width + "x" + aParams.height + " moved by " + (aHeight - aParams.height)/2);
		                                	aFrameLayout.setLayoutParams(aMParams);
		                                }
		                                else
		                                {
		                                	aParams.width = (int) (ar * ((float)aHeight));
		                                	aParams.height = aHeight;
		                                	FrameLayout.LayoutParams aMParams = 	(FrameLayout.LayoutParams) aFrameLayout.getLayoutParams();	                       
		                                	aMParams.setMargins((aWidth - aParams.width)/2, 0, 0, 0);
		                                	aFrameLayout.setLayoutParams(aMParams);
		                                	GILogger.d("Size Y " + aParams.width + "x" + aParams.height + " moved by " + (aWidth - aParams.width)/2);
		                                }
		                              
		                                aView.setLayoutParams(aParams);
		
		                                mp.start();
		                                
		                                
		                                // Every 500 ms this shows the remaining whole seconds
		                                // while the video plays. For example, a 30000 ms duration
		                                // at 12400 ms shows 17. It overwrites the shared mTimer.
		                                mTimer = new Timer();
		                                mTimer.schedule(new TimerTask()
		                                {
			                                @Override
			                                public void run()
			                                {
			                                	try
			                                	{
					                    		   if (aPlayer != null && aPlayer.isPlaying()) 
					                    		   {
							    	            	  GIInhouseActivity.this.runOnUiThread(new Runnable()
								                      {
								                          @Override
								                          public void run()
								                          {
							    	            			  try
							    	            			  {
							    		                            if (aPlayer != null && aPlayer.isPlaying()) 
							    		                            {
										                                int duration = aPlayer.getDuration();
										                                int atPosition = aPlayer.getCurrentPosition();
										                                Button aButtonClose = findViewById(R.id.ButtonClose);
										                                aButtonClose.setText(" " + String.valueOf((int)((float)(duration-atPosition) / 1000.0f)) + " ");
									                            	}
							    	            			  }
							    	            			  catch(Exception aException)
												          	  {
												          	  }
								                          }
								                      });
					                    		   }
			                                	}
			                                	catch(Exception aException)
			                                	{
			                                		
			                                	}
			                                }
		                                }, 0, 500);
		                            }
		                            catch(Exception aException)
		                            {
		                            	GILogger.d("onException: " + aException.getMessage());
		                            	FinishActivity();
		                            }
		                        }
		                    });
		                    
		                    aPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		                    {  
		                          public void onCompletion(MediaPlayer mp) 
		                          {    
		                        	  // Cancels the playback countdown before StopVideo, which may
		                        	  // start the close countdown in the same field. StopVideo
		                        	  // runs on the UI thread because it changes views.
		                        	  if(mTimer != null)
			                          {
		                        		  mTimer.cancel();
		                        		  mTimer = null;
			                          }
		                        	  
		                        	  GIInhouseActivity.this.runOnUiThread(new Runnable()
		                              {
		                                  @Override
		                                  public void run()
		                                  {
		                                	  StopVideo();
		                                  }
		                              });
		                          }  
		                    });  
		                    
		                    aPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
		                    {
				    	          public boolean onError(MediaPlayer mp, int what, int extra)
								  {
							  		  GILogger.d("onError: " + what + " / " + extra);
							  		  FinishActivity();
							  		  // Returning false makes MediaPlayer also call the completion
							  		  // listener after this.
							  		  return false;
								  }
		                    });  
		                    
		                    // onPrepared runs once preparation completes. The surfaceChanged and
		                    // surfaceDestroyed callbacks below do nothing.
		                    aPlayer.prepareAsync();
		                }
		                catch (Exception e) 
		                {
		                	GILogger.d("onException: " + e.getMessage());
		                	FinishActivity();
		                }
	            	}
	            	catch (Exception e) 
	                {
	            		GILogger.d("onException: " + e.getMessage());
		            	FinishActivity();
	                }
	            }
	
	            @Override
	            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	            {
	
	            }
	
	            @Override
	            public void surfaceDestroyed(SurfaceHolder holder) 
	            {
	
	            }
	        });
		}
        catch(Exception aException)
      	{
      		GILogger.d("onException: " + aException.getMessage());
      		FinishActivity();
      	}	
	}
}
