/*
 * Runs a license check through the licensing library and keeps its outcome in static state that
 * callers poll through GetCheckStatus and GetLicCode. CheckLicense builds the policy and checker,
 * then calls CheckAccess, whose callback sends each result to Failed, Retry or Success. Allowed
 * responses first pass through a platform handler that picks one of three callables. Retry runs
 * CheckAccess again on a new thread after fifteen seconds while retries remain. All fields are
 * static, so one check is tracked at a time, and OnDestroy releases the checker.
 * Signing-certificate and installer checks are offered separately.
 */
package com.elravo.gobandroid.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.elravo.gobandroid.GunsOfBoomActivity;
import com.elravo.gobandroid.PlatformDependentCodeHandlerFactory;
import com.elravo.gobandroid.plugins.gob.R;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;

public class LicenseCheckHelper
{
	/**
	 * Each constant carries a fixed string that getValue returns; for example, OK gives "ok".
	 */
	public enum LicenseCheckStatus
	{
		NOT_CHECKED("notChecked"),
		IN_PROGRESS("inProgress"),
		OK("ok"),
		FAIL("fail"),
		RETRY_CHECKING("retryChecking"),
		RETRY_COUNT_EXCEEDED("retryCountExceeded");

		private final String _value;

		LicenseCheckStatus(String value) {
			this._value = value;
		}

		public String getValue() { return _value; }
	}

	private static final String TAG = "LicenseCheckHelper";

	private static LicenseChecker mChecker;
	private static APKExpansionPolicy mPolicy;
	/**
	 * Starts as NOT_CHECKED; the denial and error callbacks set IN_PROGRESS briefly before Retry
	 * or Failed overwrites it.
	 */
	private static LicenseCheckStatus mCheckStatus = LicenseCheckStatus.NOT_CHECKED;
	/**
	 * Retries left. Retry decrements it only while it is above zero, so with the starting 0 a
	 * first Retry ends the check as RETRY_COUNT_EXCEEDED.
	 */
	private static int mRetryCount = 0;
	/**
	 * Holds the code from whichever callback ran last, whether a response or an error code.
	 */
	private static int mLicCode = 0;

	/**
	 * Nulls the checker after destroying it, so a CheckAccess made before another CheckLicense
	 * throws inside its try and is only logged.
	 */
	public static void OnDestroy()
	{
		if(mChecker != null) {
			mChecker.onDestroy();
			mChecker = null;
		}
	}

	public static void CheckLicense(Activity activity)
	{
		Log.d(TAG,"GI Licensing: --- Initing ---");

		try
		{
			// The context comes from the Unity activity, while the public key is read from the
			// resources of the activity passed in.
			Context context = GunsOfBoomActivity.getUnityActivity();

			String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			String licensePublicKey = activity.getString(R.string.LicensePublicKey); // get license key from resources

			// Construct the APKExpansionPolicy
			mPolicy = new APKExpansionPolicy(context, new AESObfuscator(SALT, context.getPackageName(), deviceId));

			// Clear any cached policy state before the first check
			mPolicy.resetPolicy();

			// Construct the LicenseChecker with a policy.
			mChecker = new LicenseChecker(context, mPolicy, licensePublicKey);
		}
		catch (Exception e)
		{
			// Init errors are swallowed, and CheckAccess still runs; if mChecker stayed null, that
			// call throws and is logged as a checking exception.
			Log.d(TAG,"GI Licensing: Exception during init");
		}

		CheckAccess();
	}

	/**
	 * Sets RETRY_CHECKING, then either finishes as RETRY_COUNT_EXCEEDED when no retries are left
	 * or uses one and schedules another CheckAccess.
	 */
	public static void Retry()
	{
		Log.d(TAG,"GI Licensing: Is retried");
		mCheckStatus = LicenseCheckStatus.RETRY_CHECKING;

		if (mRetryCount <= 0)
		{
			mCheckStatus = LicenseCheckStatus.RETRY_COUNT_EXCEEDED;

			OnFinishLicenseChecking();
			return;
		}

		mRetryCount--;
		try
		{
			// The 15000 ms (15 s) wait runs on its own thread so the calling thread, here a
			// license callback, is not blocked; an interrupted sleep is ignored and the check runs
			// at once.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {Thread.sleep(15000);} catch (Exception e){}
					CheckAccess();
				}
			});
			t.start();
		}
		catch (Exception e)
		{
			Log.d(TAG,"GI Licensing: Exception during retry");
		}
	}

	/**
	 * Starts an asynchronous check. Each callback method stores its code in mLicCode before
	 * routing, and exceptions inside a callback are swallowed, leaving the status as it was.
	 */
	public static void CheckAccess()
	{
		try
		{
			Log.d(TAG,"GI Licensing: --- Checking ---");
			mChecker.checkAccess(new LicenseCheckerCallback() {
				@Override
				public void dontAllow(int response) {
					try
					{
						mLicCode = response;
						Log.d(TAG, "GI Licensing: Is not allowed with reason: " + response);
						mCheckStatus = LicenseCheckStatus.IN_PROGRESS;
						// Only Policy.RETRY counts as transient; any other denial code ends the
						// check as FAIL.
						if (response != Policy.RETRY)
							Failed();
						else
							Retry();
					}
					catch(Exception e){}
				}

				@Override
				public void applicationError(int errorCode) {
					try
					{
						mLicCode = errorCode;
						Log.d(TAG, "GI Licensing: Application error: " + errorCode);
						mCheckStatus = LicenseCheckStatus.IN_PROGRESS;
						// Every application error goes to Retry, bounded by mRetryCount.
						Retry();
					}
					catch(Exception e){}
				}

				@Override
				public void allow(int response) {
					try
					{
						mLicCode = response;
						// The handler from the factory decides which callable runs for this
						// response; the callables map to Retry, Failed and Success in that order.
						PlatformDependentCodeHandlerFactory.getInstance().CreateLicenseChecker().HandleAccessResult(response, mPolicy,
							new Callable()
							{
								public Void call()
								{
									Retry();
									return null;
								}
							},
							new Callable()
							{
								public Void call()
								{
									Failed();
									return null;
								}
							},
							new Callable()
							{
								public Void call()
								{
									Success();
									return null;
								}
							}
						);
					}
					catch(Exception e){
					}
				}
			});
		}
		catch(Exception e)
		{
			Log.d(TAG,"GI Licensing: Exception during checking");
		}
	}

	public static int GetLicCode()
	{
		return mLicCode;
	}

	public static LicenseCheckStatus GetCheckStatus()
	{
		return mCheckStatus;
	}

	public static void Failed()
	{
		Log.d(TAG,"GI Licensing: Is failed");
		mCheckStatus = LicenseCheckStatus.FAIL;
		OnFinishLicenseChecking();
	}

	private static void Success()
	{
		Log.d(TAG,"GI Licensing: Is allowed");
		mCheckStatus = LicenseCheckStatus.OK;
		OnFinishLicenseChecking();
	}

	/**
	 * Compares the trimmed Base64 SHA digest of the app's signing certificate with a fixed
	 * expected string; when lookup fails, getCurrentSignature returns an empty string instead.
	 */
	public static boolean verifySigningCertificate() {
		return getCurrentSignature().equals("wNDhbiEKZ4YhMzLm+ADju/aQon4=");
	}

	/**
	 * Returns true only when the installer recorded for this package equals the fixed store
	 * package name; it returns false when there is no Unity activity or the installer is null.
	 */
	public static boolean verifyInstallerId() {
		Context context = GunsOfBoomActivity.getUnityActivity();

		if (context != null) {
			// The package name of the app that has installed your app
			final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
			Log.d(TAG, "LicenseCheckHelper::verifyInstallerId installer = " + installer);
			// true if your app has been downloaded from Play Store
			return installer != null && installer.equals("com.android.vending");
		}
		return false;
	}

	/**
	 * Hashes each signature returned for this package with SHA and encodes the hash in Base64; it
	 * returns an empty string when there is no context or the lookup throws.
	 */
	private static String getCurrentSignature(){

		Context context = GunsOfBoomActivity.getUnityActivity();
		String currentSignature = "";

		if (context != null) {

			try {
				//Get all the signatures for the package represented by the supplied Context's package name
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				for (Signature sig : packageInfo.signatures) {
					//convert the signature to SHA and base64 encode it
					MessageDigest sha = MessageDigest.getInstance("SHA");
					sha.update(sig.toByteArray());
					currentSignature = Base64.encodeToString(sha.digest(), Base64.DEFAULT);
				}
			}
			catch (NoSuchAlgorithmException | PackageManager.NameNotFoundException exx) {
			}
		}
		// Base64.DEFAULT ends its output with a newline, which trim removes so the string
		// comparison can match.
		return currentSignature.trim();
	}
	/**
	 * Empty hook reached from every terminal path: Failed, Success and exhausted retries.
	 */
	private static void OnFinishLicenseChecking()
	{
	}

	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0,
		0, 0, 0, 0,
		0, 0, 0, 0,
		0, 0, 0, 0,
		0, 0, 0, 0
	};
}
