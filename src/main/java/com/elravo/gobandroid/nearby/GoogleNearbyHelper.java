/*
 * Publishes and subscribes to short text messages over Google Nearby Messages and forwards every
 * result as a JSON string through UnitsHelper.SendMessage. Found and lost messages go under one
 * header, and connection and start/stop status codes go under another. The constructor stores the
 * helper as a static instance that getInstance hands out. The advertising and discovering flags
 * are set as soon as a request is made and reset if the asynchronous result reports failure. The
 * connection callbacks set availability and report the connected, suspended and failed codes.
 */
package com.elravo.gobandroid.nearby;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.elravo.gobandroid.GunsOfBoomActivity;
import com.elravo.gobandroid.helpers.UnitsHelper;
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

/**
 * The class is both the connection callback and the connection-failed listener, so those events
 * drive _isAvailable and the 100–102 status reports.
 */
@SuppressWarnings("unused")
public class GoogleNearbyHelper
        implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    //region Constants
    private static final int REQUEST_CODE_REQUIRED_PERMISSIONS = 785;

    /**
     * Shared by the four log helpers below.
     */
    private static final String TAG = "GoogleNearbyHelper";

    /**
     * Found/lost payloads are sent under the message header, and integer status codes under the
     * general header.
     */
    private static final String HEADER_MESSAGE_STATUS = "NearbyMessageStatus";
    private static final String HEADER_GENERAL_STATUS = "NearbyGeneralStatus";

    /**
     * Connection codes are sent from onConnected, onConnectionSuspended and onConnectionFailed.
     */
    private static final int STATUS_NEARBY_CONNECTED = 100;
    private static final int STATUS_NEARBY_SUSPENDED = 101;
    private static final int STATUS_NEARBY_FAILED = 102;

    /**
     * Start codes are sent only from a successful result callback. Stop codes are sent before the
     * request is issued, whatever its outcome.
     */
    private static final int STATUS_START_DISCOVERING = 110;
    private static final int STATUS_STOP_DISCOVERING = 111;

    private static final int STATUS_START_ADVERTISING = 112;
    private static final int STATUS_STOP_ADVERTISING = 113;

    //endregion

    //region Static fields
    private static GoogleNearbyHelper _instance = null;

    //endregion

    //region Fields
    private GoogleApiClient _apiClient;
    /**
     * The currently published message, or null when nothing is published; unpublish must pass back
     * this same instance.
     */
    private Message _message;

    /**
     * Set true in onConnected and never reset in the shown code, so isAvailable also checks the
     * live client.
     */
    private boolean _isAvailable;
    private boolean _isAdvertising;
    private boolean _isDiscovering;

    private GunsOfBoomActivity _context;

    /**
     * This one listener instance is passed to both subscribe and unsubscribe, and the two must
     * match for the subscription to be removed.
     */
    private MessageListener _messageListener = new MessageListener() {
        @Override
        public void onFound(Message message) {
            // Decoded with the platform default charset, which matches getBytes in publish.
            final String messageText = new String(message.getContent());
            logD("Found message: " + messageText);
            // The flag is true for a found message and false for a lost one.
            sendMessageUpwards(messageText, true);
        }

        @Override
        public void onLost(Message message) {
            final String messageText = new String(message.getContent());
            logD("Lost sight of message: " + messageText);
            sendMessageUpwards(messageText, false);
        }
    };

    //endregion

    //region Constructor
    public GoogleNearbyHelper(GunsOfBoomActivity _context) {
        // Each construction replaces the static instance, so getInstance returns the most recent
        // helper, or null before any is built.
        _instance = this;
        this._context = _context;

    }

    //endregion

    public static GoogleNearbyHelper getInstance() {
        return _instance;
    }

    //region Private methods
    private void createGoogleApiClient() {
        // Repeated init calls return early once a client exists.
        if (_apiClient != null) {
            return;
        }

        // The api client is never created here, so _apiClient stays null.
    }

    private void publish(String message) {
        // The flag goes true before the result arrives, so isAdvertising reads true while the
        // publish is pending.
        logD("publishing: " + message);
        _isAdvertising = true;
        // Kept so unpublish can pass the same Message instance back, after an earlier one is
        // withdrawn; bytes use the platform default charset.
        if (_message != null) {
            Nearby.Messages.unpublish(_apiClient, _message);
        }
        // The earlier message has already been withdrawn; the new one replaces it in the field.
        _message = new Message(message.getBytes());
        Nearby.Messages.publish(_apiClient, _message).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                if (status.isSuccess()) {
                    logW(String.format("publish success: %s", GoogleNearbyHelper.toString(status)));
                    sendStatusUpwards(STATUS_START_ADVERTISING);
                } else {
                    // On failure no status is sent upward; the failure is only logged and the flag
                    // is reverted.
                    _isAdvertising = false;
                    logD(String.format("publish failed: %s", GoogleNearbyHelper.toString(status)));
                }
            }
        });
    }

    private void sendMessageUpwards(String message, Boolean atr) {
        // Null or empty text is dropped, so nothing is sent for it.
        if (!TextUtils.isEmpty(message)) {
            Map<String, Object> messageParams = new HashMap<>();
            // The result has a "status" key (true found, false lost) and a "data" key holding the
            // text, serialized as one JSON object.
            messageParams.put("status", atr);
            messageParams.put("data", message);

            UnitsHelper.SendMessage(HEADER_MESSAGE_STATUS, new JSONObject(messageParams).toString());
        }
    }

    /**
     * A status of 110, for example, is sent as the JSON object {"data":110}.
     */
    private void sendStatusUpwards(int status) {
        Map<String, Object> messageParams = new HashMap<>();
        messageParams.put("data", status);

        UnitsHelper.SendMessage(HEADER_GENERAL_STATUS, new JSONObject(messageParams).toString());
    }

    private void subscribe() {
        logD("subscribing");
        // Like publish, the flag is set before the result arrives and reverted only on failure.
        _isDiscovering = true;
        Nearby.Messages.subscribe(_apiClient, _messageListener).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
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

    /**
     * Formats as "[code]message", for example code 7 with message "x" gives "[7]x". When the
     * message is null it falls back to the Nearby Connections name for the code. Locale.US keeps
     * the digits ASCII.
     */
    private static String toString(Status status) {
        return String.format(Locale.US, "[%d]%s",
                status.getStatusCode(),
                status.getStatusMessage() != null
                        ? status.getStatusMessage()
                        : ConnectionsStatusCodes.getStatusCodeString(
                        status.getStatusCode()));
    }

    /**
     * The flag is cleared at once. The stop code 113 is sent only when a message exists, before
     * the asynchronous result.
     */
    private void unpublish() {
        _isAdvertising = false;
        if (_message != null) {
            logD("unpublishing");
            sendStatusUpwards(STATUS_STOP_ADVERTISING);
            Nearby.Messages.unpublish(_apiClient, _message).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (status.isSuccess()) {
                        logW(String.format("unpublish success: %s", GoogleNearbyHelper.toString(status)));
                    } else {
                        logD(String.format("unpublish failed: %s", GoogleNearbyHelper.toString(status)));
                    }
                }
            });
            // Cleared immediately rather than in the callback, so a second call logs "no message
            // to unpublish" and sends nothing.
            _message = null;
        } else {
            logD("no message to unpublish");
        }
    }

    private void unsubscribe() {
        logD("unsubscribing");
        // Unlike unpublish, this always sends 111, even when no subscription was made.
        _isDiscovering = false;
        sendStatusUpwards(STATUS_STOP_DISCOVERING);
        Nearby.Messages.unsubscribe(_apiClient, _messageListener).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                if (status.isSuccess()) {
                    logW(String.format("unsubscribe success: %s", GoogleNearbyHelper.toString(status)));
                } else {
                    logD(String.format("unsubscribe failed: %s", GoogleNearbyHelper.toString(status)));
                }
            }
        });
    }

    //endregion

    //region Overrides
    public void init() {
        // Only the idempotent client setup runs here.
        createGoogleApiClient();
    }

    /**
     * Permission results are ignored.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
    }

    /**
     * Withdraws the message first, then drops the subscription; each step sends its own stop code
     * where applicable.
     */
    public void shutdown() {
        unpublish();
        unsubscribe();
    }

    public boolean isAdvertising() {
        return _isAdvertising;
    }

    public boolean isAvailable() {
        // Needs the flag, set once connected, plus a live connected client.
        return _isAvailable && _apiClient != null && _apiClient.isConnected();
    }

    public boolean isConnecting() {
        // Always reports not connecting.
        return false;
    }

    public boolean isDiscovering() {
        return _isDiscovering;
    }

    //region Logging
    @CallSuper
    protected void logD(String message) {
        Log.d(TAG, message);
    }

    @CallSuper
    protected void logE(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    @CallSuper
    protected void logV(String message) {
        Log.v(TAG, message);
    }

    @CallSuper
    protected void logW(String message) {
        Log.w(TAG, message);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        logV("onConnected");
        // Availability becomes true here and is reported upward as 100.
        _isAvailable = true;
        sendStatusUpwards(STATUS_NEARBY_CONNECTED);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        logW(String.format("onConnectionFailed(connectionResult=%s)", connectionResult.getErrorMessage()));
        // Sends 102 without clearing _isAvailable; isAvailable still fails when the client is not
        // connected.
        sendStatusUpwards(STATUS_NEARBY_FAILED);
    }

    //endregion

    @Override
    @CallSuper
    public void onConnectionSuspended(int cause) {
        logW(String.format("onConnectionSuspended(reason=%s)",
                cause));
        // Sends 101; the flags are left as they are.
        sendStatusUpwards(STATUS_NEARBY_SUSPENDED);
    }

    public void startAdvertising(String message) {
        // startAdvertising, startDiscovering, stopAdvertising and stopDiscovering are thin public
        // entry points over the private methods.
        publish(message);
    }

    public void startDiscovering() {
        subscribe();
    }

    public void stopAdvertising() {
        unpublish();
    }

    public void stopDiscovering() {
        logD("stopDiscovering");
        unsubscribe();
    }
    //endregion
}
