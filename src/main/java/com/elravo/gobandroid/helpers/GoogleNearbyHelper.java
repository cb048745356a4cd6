/*
 * Bridges the Google Nearby Messages API to the Unity side: the game publishes a string for nearby
 * devices and subscribes to strings that others publish, and every change goes back as JSON
 * through UnitsHelper.SendMessage. Register hooks it into the host activity's lifecycle: creation
 * stores the activity and makes this object the static instance, stop withdraws and disconnects,
 * and activity results finish connection-error resolution. init must run after creation, because
 * it builds the client from the stored activity; publish and subscribe use that client.
 */
package com.elravo.gobandroid.helpers;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.elravo.gobandroid.GunsOfBoomActivity;
import com.elravo.gobandroid.plugins.common.IActivityLifecycleCallbacks;
import com.elravo.gobandroid.plugins.common.IActivityObserver;
import com.elravo.gobandroid.plugins.common.IObservableActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class GoogleNearbyHelper implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks,
		IActivityObserver {
	private static final String TAG = "GoogleNearbyHelper";

	/**
	 * The header selects the Unity-side handler: integer status codes go under the first, found or
	 * lost message payloads under the second.
	 */
	private static final String HEADER_GENERAL_STATUS = "NearbyGeneralStatus";
	private static final String HEADER_MESSAGE_STATUS = "NearbyMessageStatus";

	/**
	 * Sent as the "data" field of a general status message; the 100s describe the client
	 * connection, the 110s the discovering and advertising state.
	 */
	private static final int STATUS_NEARBY_CONNECTED = 100;
	private static final int STATUS_NEARBY_SUSPENDED = 101;
	private static final int STATUS_NEARBY_FAILED = 102;
	
	private static final int STATUS_START_DISCOVERING = 110;
	private static final int STATUS_STOP_DISCOVERING = 111;
	
	private static final int STATUS_START_ADVERTISING = 112;
	private static final int STATUS_STOP_ADVERTISING = 113;

	/**
	 * Passed to startResolutionForResult and matched in handleActivityResult to resume connecting.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 1001;
	private static final int REQUEST_CODE_REQUIRED_PERMISSIONS = 785;
	/**
	 * Set only in Setup, so getInstance returns null until an activity has been created through
	 * the registered callbacks.
	 */
	private static GoogleNearbyHelper _instance;
	private GoogleApiClient _apiClient;
	private GunsOfBoomActivity _context;
	/**
	 * Both flags are set true before the async request and reset only if its result fails, so they
	 * read true while a request is pending.
	 */
	private boolean _isDiscovering;
	private boolean _isAdvertising;
	/**
	 * The last published message, kept so unpublish can pass the same object; null means there is
	 * nothing to withdraw.
	 */
	private Message _message;

	/**
	 * Turns the payload bytes back into a string with the default charset and forwards it, with
	 * status true on onFound and false on onLost.
	 */
	private MessageListener _messageListener = new MessageListener() {
		@Override
		public void onFound(Message message) {
			String data = new String(message.getContent());
			logD("Found message: " + data);

			sendMessageUpwards(data, true);
		}

		@Override
		public void onLost(Message message) {
			String data = new String(message.getContent());
			logD("Lost sight of message: " + data);

			sendMessageUpwards(data, false);
		}
	};


	public static GoogleNearbyHelper getInstance() {
		return _instance;
	}

	@Override
	public void Register(IObservableActivity observable) {
		// Only the created, stopped, activity-result and permission-result callbacks do anything;
		// the others are empty.
		observable.registerActivityLifecycleCallbacks(new IActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				Setup(activity);
			}

			@Override
			public void onActivityStopped(Activity activity) {
				onStop(activity);
			}

			@Override
			public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
				handleActivityResult(activity, requestCode, resultCode, data);
			}

			@Override
			public void onActivityPermissionsResult(Activity activity, int requestCode, String[] permissions,
					int[] grantResults) {
				onRequestPermissionsResult(requestCode, permissions, grantResults);
			}

	        @Override
	        public void onActivityResumed(Activity activity) {}

	        @Override
	        public void onActivityPaused(Activity activity) {}

	        @Override
	        public void onActivityDestroyed(Activity activity) {}

	        @Override
	        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

	        @Override
	        public void onActivityStarted(Activity activity) {}

	        @Override
	        public void onActivityNewIntent(Activity activity, Intent data) {}
		});
	}

	private void Setup(Activity activity) {
		_instance = this;
		// Throws ClassCastException if the host activity is not a GunsOfBoomActivity.
		_context = (GunsOfBoomActivity) activity;
	}
	
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
	
	public void onStop(Activity activity) {
		// Only a connected client is torn down. shutdown runs first so the unpublish and
		// unsubscribe requests are issued before disconnect.
		if (_apiClient != null && _apiClient.isConnected()) {
			shutdown();
			_apiClient.disconnect();
		}
	}

	public boolean handleActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
		if (_apiClient == null)
			logW("onActivityResult api client is null");
		// Returns true only for this helper's own resolution request code; any other code is left
		// alone and gives false.
		if (requestCode == REQUEST_RESOLVE_ERROR) {
			if (resultCode == Activity.RESULT_OK) {
				logV("ApiClient connection error resolved. Connecting...");
				// A fresh connect reports back through onConnected or onConnectionFailed.
				_apiClient.connect();
			} else {
				logV("ApiClient connection error not resolved.");
				sendStatusUpwards(STATUS_NEARBY_FAILED);
			}
			
			return true;
		}
		
		return false;
	}

	// region /* ------------------------- PUBLIC METHODS ------------------------- */
	public void init() {
		logD("Entering init...");
		// An existing client is reused, so repeated init calls only reconnect; if building failed,
		// _apiClient stays null and nothing further happens.
		createGoogleApiClient();
		if (_apiClient != null && !_apiClient.isConnected()) {
			_apiClient.connect();
		}
	}
	
	public void shutdown() {
		logD("Entering shutdown...");
		unpublish();
		unsubscribe();
	}

	/**
	 * Always reports true without checking the device or the services.
	 */
	public boolean isAvailable() {
		logD("Entering isAvailable...");
		return true;
	}
	
	public boolean isConnected() {
		logD("Entering isConnected...");
		return _apiClient != null && _apiClient.isConnected();
	}

	public void startAdvertising(String data) {
		logD("Entering startAdvertising...");
		publish(data);
	}
	
	public void stopAdvertising() {
		logD("Entering stopAdvertising...");
		unpublish();
	}
	
	public void startDiscovering() {
		logD("Entering startDiscovering...");
		subscribe();
	}
	
	public void stopDiscovering() {
		logD("Entering stopDiscovering...");
		unsubscribe();
	}
	
	public boolean isDiscovering() {
		logD("Entering isDiscovering...");
		return _isDiscovering;
	}
	
	public boolean isAdvertising() {
		logD("Entering isAdvertising...");
		return _isAdvertising;
	}
	// endregion

	// region /* ------------------------- GOOGLE API CLIENT METHODS ------------------------- */
	@Override
	public void onConnected(Bundle connectionHint) {
		logD("Entering onConnected...");
		sendStatusUpwards(STATUS_NEARBY_CONNECTED);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		logD(String.format("Entering onConnectionSuspended... reason=%s", cause));
		sendStatusUpwards(STATUS_NEARBY_SUSPENDED);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		logD(String.format("Entering onConnectionFailed... connectionResult=%s", result.toString()));

		if (result.hasResolution()) {
			try {
				// Launches the system resolution UI; its outcome returns through
				// handleActivityResult with REQUEST_RESOLVE_ERROR.
				result.startResolutionForResult(_context, REQUEST_RESOLVE_ERROR);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
				sendStatusUpwards(STATUS_NEARBY_FAILED);
			}
		} else {
			Log.e(TAG, "GoogleApiClient connection failed");
			sendStatusUpwards(STATUS_NEARBY_FAILED);
		}
	}
	// endregion

	// region /* ------------------------- PRIVATE METHODS ------------------------- */
	private void createGoogleApiClient() {
		logD("Entering createGoogleApiClient...");
		
		// Built only once and needs _context, so Setup must already have run. Build errors are
		// printed and leave _apiClient null.
		if (_apiClient == null) {
			try {
				_apiClient = new GoogleApiClient.Builder(_context).addApi(Nearby.MESSAGES_API)
						.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
				logD("created GoogleApiClient from " + _context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// region /* ------------------------- MESSAGE API METHODS ------------------------- */

	/* ------------------------- PUBLISH ------------------------- */
	private void publish(String data) {
		logD("publishing: " + data);
		
		// Set before the async result so isAdvertising reads true while the request is pending;
		// only success sends STATUS_START_ADVERTISING.
		_isAdvertising = true;
		
		// The payload is encoded with the default charset. An earlier message is withdrawn before
		// _message is replaced, so unpublish can withdraw the newest one.
		if (_message != null) {
			Nearby.Messages.unpublish(_apiClient, _message);
		}
		_message = new Message(data.getBytes());
		Nearby.Messages.publish(_apiClient, _message).setResultCallback(new ResultCallback<Status>() {
			@Override
			public void onResult(Status status) {
				if (status.isSuccess()) {
					logW(String.format("publish success: %s", GoogleNearbyHelper.toString(status)));
					
					sendStatusUpwards(STATUS_START_ADVERTISING);
				} else {
					_isAdvertising = false;
					
					logD(String.format("publish failed: %s", GoogleNearbyHelper.toString(status)));
				}
			}
		});
	}

	private void unpublish() {
		logD("Entering unpublish...");

		// Cleared at once, and STOP_ADVERTISING is sent before the request completes, whatever its
		// outcome.
		_isAdvertising = false;
		
		if (_message != null) {
			logD("unpublishing");
			
			sendStatusUpwards(STATUS_STOP_ADVERTISING);
			
			Nearby.Messages.unpublish(_apiClient, _message).setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(Status status) {
					if (status.isSuccess()) {
						logW(String.format("unpublish success: %s", GoogleNearbyHelper.toString(status)));
					} else {
						logD(String.format("unpublish failed: %s", GoogleNearbyHelper.toString(status)));
					}
				}
			});
			// Dropped immediately, so a second unpublish finds nothing to withdraw and sends no
			// status.
			_message = null;
		} else {
			logD("no message to unpublish");
		}
	}

	/* ------------------------- SUBSCRIBE ------------------------- */
	private void subscribe() {
		logD("Entering subscribe...");
		
		_isDiscovering = true;
		Nearby.Messages.subscribe(_apiClient, _messageListener).setResultCallback(new ResultCallback<Status>() {
			@Override
			public void onResult(Status status) {
				if (status.isSuccess()) {
					logW(String.format("subscribe success: %s", GoogleNearbyHelper.toString(status)));
					
					sendStatusUpwards(STATUS_START_DISCOVERING);
				} else {
					_isDiscovering = false;
					
					logD(String.format("subscribe failed: %s", GoogleNearbyHelper.toString(status)));
				}
			}
		});
	}

	private void unsubscribe() {
		logD("Entering unsubscribe...");
		
		_isDiscovering = false;
		// Unlike unpublish, STOP_DISCOVERING is sent on every call, even when no subscription is
		// active.
		sendStatusUpwards(STATUS_STOP_DISCOVERING);
		Nearby.Messages.unsubscribe(_apiClient, _messageListener).setResultCallback(new ResultCallback<Status>() {
			@Override
			public void onResult(Status status) {
				if (status.isSuccess()) {
					logW(String.format("unsubscribe success: %s", GoogleNearbyHelper.toString(status)));
				} else {
					logD(String.format("unsubscribe failed: %s", GoogleNearbyHelper.toString(status)));
				}
			}
		});
	}
	// endregion

	// region /* ------------------------- SEND MESSAGE ------------------------- */
	private void sendStatusUpwards(int status) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Produces JSON such as {"data":101}.
		map.put("data", status);

		UnitsHelper.SendMessage(HEADER_GENERAL_STATUS, new JSONObject(map).toString());
	}

	private void sendMessageUpwards(String message, Boolean isAdded) {
		// Null or empty payloads are dropped, so nothing is sent for a message without content.
		if (TextUtils.isEmpty(message))
			return;

		Map<String, Object> map = new HashMap<>();
		// A found message "abc" gives {"status":true,"data":"abc"}. Key order can vary because the
		// map is a HashMap.
		map.put("status", isAdded);
		map.put("data", message);

		UnitsHelper.SendMessage(HEADER_MESSAGE_STATUS, new JSONObject(map).toString());
	}

	/**
	 * Formats a status as "[code]text". When the status carries no message, the text falls back to
	 * the Connections status-code name; Locale.US keeps the digits ASCII.
	 */
	private static String toString(Status status) {
		return String.format(Locale.US, "[%d]%s", status.getStatusCode(),
				status.getStatusMessage() != null ? status.getStatusMessage()
						: ConnectionsStatusCodes.getStatusCodeString(status.getStatusCode()));
	}
	// endregion

	// endregion
	
	// region /* ------------------------- LOGGING ------------------------- */
	protected void logV(String message) {
		Log.v("GoogleNearbyHelper", message);
	}

	protected void logD(String message) {
		Log.d("GoogleNearbyHelper", message);
	}

	protected void logW(String message) {
		Log.w("GoogleNearbyHelper", message);
	}

	protected void logE(String message, Throwable throwable) {
		Log.e("GoogleNearbyHelper", message, throwable);
	}
	// endregion
}
