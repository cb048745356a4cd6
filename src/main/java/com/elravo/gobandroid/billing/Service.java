/*
 * Wraps one `BillingClient` and connects in the constructor. After a failed setup or a disconnect,
 * it reconnects with exponential backoff on a main-thread `Handler`. SKU details from each query
 * are cached so `launchBillingFlowAsync` can find them by id, and purchase tokens with a consume
 * in flight are tracked so duplicates are refused. Purchase updates and connection changes go to
 * at most one `Listener`. The lock is held when the listener is set or notified, when a launch
 * reads the cache, and around the consuming token set.
 */
package com.elravo.gobandroid.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper above Play Billing Library
 */
public final class Service implements
        PurchasesUpdatedListener,
        BillingClientStateListener {

    private static final String TAG = "Billing:Service";

    /**
     * The backoff starts at 1 second and never exceeds 60 seconds.
     */
    private static final long RECONNECT_DELAY_MAX_MILLISECONDS = 60 * 1000;
    private static final long RECONNECT_DELAY_START_MILLISECONDS = 1 * 1000;

    private final Object lock = new Object();
    private final Handler handler;
    private final BillingClient billingClient;

    /**
     * A token is added before its consume request starts and removed in the library's completion
     * callback.
     */
    private final Set<String> consumingPurchaseTokenSet = new HashSet<>();
    /**
     * Keyed by SKU id; a later query overwrites entries with the same id, and nothing removes
     * them.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private long reconnectDelayMilliseconds = RECONNECT_DELAY_START_MILLISECONDS;
    /**
     * Stops a second reconnect from being queued while one is already pending, e.g. when a setup
     * failure and a disconnect arrive close together.
     */
    private boolean reconnectScheduled = false;

    private Listener listener;
    private Activity billingFlowActivity = null;

    public interface Listener {
        void onPurchasesUpdated(BillingResult result, List<Purchase> purchaseList);
        void onConnectionStateChanged(int billingClientConnectionState);
    }

    public interface LaunchBillingFlowResponseListener {
        void onLaunchBillingFlowResponse(BillingResult result);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(BillingResult result);
    }

    public Service(Context context) {
        Log.d(TAG, String.format("Ctor: context:%s", context));

        // Binding to the main looper makes reconnect runnables run on the main thread whichever
        // thread scheduled them.
        handler = new Handler(Looper.getMainLooper());

        // `setListener(this)` routes every purchase update to `onPurchasesUpdated` below.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // The outcome arrives in `onBillingSetupFinished` or `onBillingServiceDisconnected`.
        billingClient.startConnection(this);
    }

    public int getConnectionState() {
        Log.d(TAG, "getConnectionState");
        // Returns the raw library constant; `Billing` reduces it to 1 or 0.
        return billingClient.getConnectionState();
    }

    public void setBillingFlowActivity(Activity activity) {
        Log.d(TAG, String.format("setBillingFlowActivity: activity:%s", activity));

        this.billingFlowActivity = activity;
    }

    public void setListener(Listener listener) {
        Log.d(TAG, String.format("setListener: listener:%s", listener));

        synchronized (lock) {
            this.listener = listener;
        }
    }

    public void querySkuDetailsAsync(
            final String skuType,
            final List<String> sku,
            final SkuDetailsResponseListener responseListener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(skuType)
                .setSkusList(sku)
                .build();

        billingClient.querySkuDetailsAsync(
                params,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                        // Memory skuDetailsList for later purchases
                        if (skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                // The cache is filled before the caller is answered, so the caller
                                // may launch a purchase as soon as it gets the reply.
                                skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                            }
                        }
                        responseListener.onSkuDetailsResponse(result, skuDetailsList);
                    }
                }
        );
    }

    public void queryPurchasesAsync(
            String skuType,
            PurchasesResponseListener responseListener) {
        // Passed straight through; purchases are not cached.
        billingClient.queryPurchasesAsync(skuType, responseListener);
    }

    public void launchBillingFlowAsync(
            final String sku,
            final LaunchBillingFlowResponseListener responseListener) {
        Log.d(TAG, String.format("launchBillingFlowAsync: sku:%s, responseListener:%s", sku, responseListener));

        synchronized (lock) {
            // With no activity attached, the caller is answered synchronously on its own thread
            // with an `ERROR` result.
            if (billingFlowActivity == null) {
                // Respond Error
                responseListener.onLaunchBillingFlowResponse(
                        BillingResult.newBuilder()
                                .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                                .setDebugMessage("Activity is not setup")
                        .build());
                return;
            }

            // Move to UI thread.
            billingFlowActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // Lookup is by exact SKU id and fails for any id not returned by an
                        // earlier details query.
                        SkuDetails skuDetails = skuDetailsMap.get(sku);

                        if (skuDetails == null) {
                            BillingResult result = BillingResult.newBuilder()
                                    .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                                    .setDebugMessage("Sku details not found")
                                    .build();

                            // Respond error
                            responseListener.onLaunchBillingFlowResponse(result);
                            return;
                        }

                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();

                        // This result only tells whether the flow started; the purchase itself is
                        // reported to `onPurchasesUpdated`.
                        BillingResult result = billingClient.launchBillingFlow(billingFlowActivity, flowParams);
                        // Respond
                        responseListener.onLaunchBillingFlowResponse(result);
                    }
                }
            });
        }
    }

    public void consumeAsync(String purchaseToken, final ConsumeResponseListener responseListener) {
        Log.d(TAG, String.format("consumeAsync: purchaseToken:%s, responseListener:%s", purchaseToken, responseListener));

        synchronized (lock) {
            // With token `"t"` pending, a second call for `"t"` is refused here while the first
            // request continues.
            if (consumingPurchaseTokenSet.contains(purchaseToken)) {
                BillingResult result = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                        .setDebugMessage("Consume operation already in progress")
                        .build();
                responseListener.onConsumeResponse(result);
            } else {
                // Added before the request starts, so a call arriving while it runs sees the
                // token.
                consumingPurchaseTokenSet.add(purchaseToken);

                ConsumeParams params = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
                billingClient.consumeAsync(params, new com.android.billingclient.api.ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult result, String purchaseToken) {
                        synchronized (lock) {
                            // Removes the token the library reports, freeing it for retry whether
                            // the consume succeeded or failed.
                            consumingPurchaseTokenSet.remove(purchaseToken);
                            responseListener.onConsumeResponse(result);
                        }
                    }
                });
            }
        }
    }

    private void notifyPurchasesUpdated(BillingResult result, List<Purchase> purchaseList) {
        Log.d(TAG, String.format("notifyPurchasesUpdated: result:%s, list:%s", result, purchaseList));

        synchronized (lock) {
            // With no listener set, the event is dropped.
            if (listener != null) {
                // Inform
                listener.onPurchasesUpdated(result, purchaseList);
            }
        }
    }

    private void notifyConnectionStateChanged(int billingClientConnectionState) {
        Log.d(TAG, String.format("notifyConnectionStateChanged: connectionState:%s", billingClientConnectionState));

        synchronized (lock) {
            if (listener != null) {
                listener.onConnectionStateChanged(billingClientConnectionState);
            }
        }
    }

    //
    // PurchasesUpdatedListener
    //

    // Implements PurchasesUpdatedListener
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchaseList) {
        Log.d(TAG, String.format("onPurchasesUpdated: result:%s, purchaseList:%s", Printer.toString(result), purchaseList));

        // Inform
        notifyPurchasesUpdated(result, purchaseList);
    }

    //
    // BillingClientStateListener
    //

    // Implements BillingClientStateListener
    @Override
    public void onBillingSetupFinished(BillingResult result) {
        Log.d(TAG, String.format("onBillingSetupFinished: result:%s", Printer.toString(result)));

        // Success resets the backoff, so the next disconnect starts retrying after 1 second again.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            resetReconnectDelay();
            // Inform state changed
            notifyConnectionStateChanged(billingClient.getConnectionState());

        } else {
            // A failed setup retries after the current backoff delay.
            scheduleConnect();
        }
    }

    // Implements BillingClientStateListener
    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");

        // Schedules the retry first, then reports the state the client shows right now.
        scheduleConnect();
        // Inform state changed
        notifyConnectionStateChanged(billingClient.getConnectionState());
    }

    private void resetReconnectDelay() {
        reconnectDelayMilliseconds = RECONNECT_DELAY_START_MILLISECONDS;
    }

    /**
     * Delays grow with each scheduled retry: 1000, 2000, 4000, 8000, 16000, 32000, then 64000 is
     * capped to 60000 and every later delay stays 60000.
     */
    private void scheduleConnect() {
        Log.d(TAG, "scheduleConnect");

        // An early return also skips the doubling, so calls while a retry is pending do not
        // lengthen the backoff.
        if (reconnectScheduled) return;
        reconnectScheduled = true;

        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        reconnectScheduled = false;
                        // Reconnects only from `DISCONNECTED`, so a client already connecting or
                        // connected again is not restarted.
                        if (billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) {
                            billingClient.startConnection(Service.this);
                        }
                    }
                },
                reconnectDelayMilliseconds);

        // Exponential backoff, capped at the maximum delay
        reconnectDelayMilliseconds = Math.min(
                reconnectDelayMilliseconds * 2,
                RECONNECT_DELAY_MAX_MILLISECONDS
        );
    }
}
