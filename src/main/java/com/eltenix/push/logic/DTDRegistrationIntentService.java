/*
 * Runs in the background to get a push token for the app's sender ID, passes it to the registered
 * listener and to local storage, and sets the "sentTokenToServer" flag in default shared
 * preferences. The sender ID comes from the "gcm_defaultSenderId" string resource, or else from
 * the "PUSH_SENDER_ID" manifest meta-data. A local "registrationComplete" broadcast follows each
 * attempt.
 */
package com.eltenix.push.logic;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.eltenix.push.PushClient;
import com.eltenix.push.PushListener;
import com.eltenix.push.utils.PushStorageUtils;
import com.google.android.gms.iid.InstanceID;

public class DTDRegistrationIntentService extends IntentService {
	private static final String TAG = DTDRegistrationIntentService.class
			.getSimpleName();

	public DTDRegistrationIntentService() {
        super(TAG);
    }

	private void sendRegistrationToListener(String token) {
		PushListener listener = PushClient.getInstance(this).getPushListener();
		if (listener != null) {
			listener.onRegisteredForPushNotifications(token);
		}
	}

	private void sendRegistrationToServer(String token) {
		PushStorageUtils.storeRegistrationId(this, token);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("DTD", "onHandleIntent");
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		try
		{
			String packageName = this.getPackageName();
		    Resources resources = this.getPackageManager()
				.getResourcesForApplication(packageName);

		    // getIdentifier returns 0 when no such string resource exists, which selects the
		    // meta-data fallback below.
		    int senderIdResource = resources.getIdentifier("gcm_defaultSenderId",
					"string", packageName);

			InstanceID instanceID = InstanceID.getInstance(this);

			String senderId = null;
			if (senderIdResource != 0) {
				senderId = this.getString(senderIdResource);
			} else {
				try {
					PackageManager manager = getPackageManager();
					if (manager != null) {
						ApplicationInfo appInfo = manager
								.getApplicationInfo(getPackageName(),
										PackageManager.GET_META_DATA);
						Bundle metaData = appInfo.metaData;
						if (metaData != null
								&& metaData.containsKey("PUSH_SENDER_ID")) {
							senderId = metaData.getString("PUSH_SENDER_ID");
						}
					}
				} catch (Exception e) {
					// Failures while reading meta-data are swallowed, leaving senderId null so no
					// token is requested.
					e.printStackTrace();
				}
			}

			// With no sender ID the flag is left unchanged rather than set to false.
			if (senderId != null) {
				String token = instanceID.getToken(senderId,
						"GCM", null);
				// The listener hears of the token before it is stored.
				sendRegistrationToListener(token);
				sendRegistrationToServer(token);
				sharedPreferences.edit().putBoolean("sentTokenToServer", true)
						.apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Mark that an error has occurred
			sharedPreferences.edit().putBoolean("sentTokenToServer", false)
					.apply();
		} catch (Error e) {
			e.printStackTrace();
			// Mark that an error has occurred
			sharedPreferences.edit().putBoolean("sentTokenToServer", false)
					.apply();
		}

		// Sent whether registration succeeded, failed or was skipped; receivers must read
		// "sentTokenToServer" for the outcome.
		Intent registrationComplete = new Intent("registrationComplete");
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
		
	}
}
