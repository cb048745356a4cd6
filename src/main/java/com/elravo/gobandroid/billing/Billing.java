/*
 * Exposes the Play Billing wrapper `Service` through a string-and-integer interface and keeps one
 * `Service` instance in a static field. `LocalApi` follows the host lifecycle.
 * `onApplicationCreate` must run first to create the `Service`, and the main activity's create and
 * destroy calls then attach and detach the activity used for purchase screens. `RemoteApi` parses
 * each JSON request, calls the matching `Service` method, and answers through `RemoteListener` or
 * `RemoteResponseListener` with JSON built by `JsonSerializer`. The private adapters do that
 * conversion for the library callbacks, and `EnumConverter` maps integer codes to SKU types and
 * connection states.
 */
package com.elravo.gobandroid.billing;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Billing {
    private static final String TAG = "Billing";

    /**
     * Shared by `LocalApi` and `RemoteApi`. Only `onApplicationCreate` assigns it and nothing
     * resets it, so a second `onApplicationCreate` throws.
     */
    private static Service service = null;

    /**
     * Turns `Service` events into what a `RemoteListener` accepts: a JSON string for purchases and
     * a 1/0 code for the connection.
     */
    private static final class RemoteListenerAdapter  implements Service.Listener {
        private static final String TAG = "Billing:RemoteListener";

        private final RemoteListener remoteListener;

        public RemoteListenerAdapter(RemoteListener remoteListener) {
            this.remoteListener = remoteListener;
        }

        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchaseList) {
            Log.d(TAG, String.format("onPurchasesUpdated: result:%s, purchaseList:%s", result, purchaseList));

            String json = null;
            try {
                // A null purchase list is sent as an empty array, so the receiver always finds a
                // `purchaseList` key, e.g.
                // `{"result":{"responseCode":1,"debugMessage":""},"purchaseList":[]}`.
                JSONArray purchaseListJson = (purchaseList != null)? JsonSerializer.serializePurchaseList(purchaseList) : new JSONArray();
                JSONObject root = new JSONObject()
                        .put("result", JsonSerializer.serializeBillingResult(result))
                        .put("purchaseList", purchaseListJson);
                json = root.toString();
            } catch (JSONException e) {
                // On a serialization failure the remote listener is never called; the error only
                // reaches the stack trace.
                e.printStackTrace();
                return;
            }

            remoteListener.onPurchasesUpdated(json);
        }

        @Override
        public void onConnectionStateChanged(int billingClientConnectionState) {
            Log.d(TAG, String.format("onConnectionStateChanged: connectionState:%s", billingClientConnectionState));
            // Only `CONNECTED` becomes 1; every other library state, connecting included, reaches
            // the listener as 0.
            remoteListener.onConnectionStateChanged(EnumConverter.covertConnectionState(billingClientConnectionState));
        }
    }

    /**
     * Delivers a purchase query as `{"result":{...},"purchaseList":[...]}` to the waiting
     * `RemoteResponseListener`.
     */
    private static final class PurchasesResponseListenerAdapter implements PurchasesResponseListener {
        private final static String TAG = "Billing:ListenerAdapter";

        private final RemoteResponseListener listener;

        public PurchasesResponseListenerAdapter(RemoteResponseListener listener) {
            this.listener = listener;
        }

        @Override
        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
            Log.d(TAG, String.format("onQueryPurchasesResponse: result:%s, list:%s", result, list));

            String json = null;
            try {
                JSONObject root = new JSONObject()
                        .put("result", JsonSerializer.serializeBillingResult(result))
                        .put("purchaseList", JsonSerializer.serializePurchaseList(list));
                json = root.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            listener.onResponse(json);
        }
    }

    /**
     * Delivers a SKU details query as `{"result":{...},"skuDetailsList":[...]}`. A null details
     * list becomes an empty array.
     */
    private static final class SkuDetailsResponseListenerAdapter implements SkuDetailsResponseListener {
        private static final String TAG = "Billing:ListenerAdapter";

        private final RemoteResponseListener listener;

        public SkuDetailsResponseListenerAdapter(RemoteResponseListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
            Log.d(TAG, String.format("onSkuDetailsResponse: result:%s, list:%s", result, skuDetailsList));

            String json = null;
            try {
                JSONArray skuDetailsListJson = (skuDetailsList != null)? JsonSerializer.serializeSkuDetailsList(skuDetailsList) : new JSONArray();
                JSONObject root = new JSONObject()
                        .put("result", JsonSerializer.serializeBillingResult(result))
                        .put("skuDetailsList", skuDetailsListJson);
                json = root.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            listener.onResponse(json);
        }
    }


    /**
     * Call order is `onApplicationCreate` once, then the activity hooks any number of times. The
     * hooks throw `IllegalStateException` if no `Service` exists yet.
     */
    public static final class LocalApi {
        public static void onApplicationCreate(Application application) {
            Log.d(TAG, "onApplicationCreate");

            if (service != null) {
                throw new IllegalStateException("Service already created");
            }

            // Building the `Service` starts the billing connection at once.
            service = new Service(application);
        }

        public static void onMainActivityCreate(Activity activity) {
            Log.d(TAG, "onMainActivityCreate");

            if (service == null) {
                throw new IllegalStateException("Service was not created");
            }

            service.setBillingFlowActivity(activity);
        }

        public static void onMainActivityDestroy(Activity activity) {
            Log.d(TAG, "onMainActivityDestroy");

            if (service == null) {
                throw new IllegalStateException("Service was not created");
            }

            // With the activity cleared, later purchase launches answer with an `ERROR` result
            // instead of opening the purchase screen.
            service.setBillingFlowActivity(null);
        }
    }

    /**
     * Each method takes a JSON request string and, except the connection and listener methods,
     * replies later through the given listener.
     */
    public static final class RemoteApi {
        public static int getConnectionState() {
            Log.d(TAG, "getConnectionState");
            // Returns 1 when connected and 0 otherwise; needs `onApplicationCreate` to have run.
            return EnumConverter.covertConnectionState(service.getConnectionState());
        }

        public static void setListener(RemoteListener listener) {
            Log.d(TAG, String.format("setListener. listener:%s", listener));

            // Passing null clears the `Service` listener, so purchase and connection events are
            // then dropped, not queued.
            RemoteListenerAdapter listenerAdapter = (listener != null)? new RemoteListenerAdapter(listener) : null;
            service.setListener(listenerAdapter);
        }

        /**
         * Expects `{"skuType":0|1,"skuList":["id",...]}`.
         */
        public static void querySkuDetailsAsync(String requestJson, RemoteResponseListener listener) {
            Log.d(TAG, String.format("querySkuDetailsAsync. json:%s", requestJson));

            // Defaults used if the request cannot be parsed.
            String skuType = BillingClient.SkuType.INAPP;
            List<String> skuList = new ArrayList<>();

            try {
                JSONObject root = new JSONObject(requestJson);
                skuType = EnumConverter.codeToBillingSkuType(root.getInt("skuType"));
                skuList = JsonSerializer.deserializeStringList(root.getJSONArray("skuList"));
            } catch (JSONException e) {
                // Parse errors are only logged and the query still runs. For example, a missing
                // `skuList` key keeps the parsed type but sends an empty list.
                e.printStackTrace();
            }

            // `Service` also caches the returned details, which `launchBillingFlowAsync` needs
            // later.
            service.querySkuDetailsAsync(
                    skuType,
                    skuList,
                    new Billing.SkuDetailsResponseListenerAdapter(listener));
        }

        /**
         * Expects `{"skuType":0|1}`. A malformed request falls back to in-app purchases.
         */
        public static void queryPurchasesAsync(String requestJson, RemoteResponseListener listener) {
            Log.d(TAG, String.format("queryPurchasesAsync. json:%s", requestJson));

            String skuType = BillingClient.SkuType.INAPP;

            try {
                JSONObject root = new JSONObject(requestJson);
                skuType = EnumConverter.codeToBillingSkuType(root.getInt("skuType"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            service.queryPurchasesAsync(
                    skuType,
                    new PurchasesResponseListenerAdapter(listener));
        }

        /**
         * Expects `{"sku":"id"}`. The id must have come back from an earlier
         * `querySkuDetailsAsync`, because `Service` looks it up in that cache.
         */
        public static void launchBillingFlowAsync(String requestJson, RemoteResponseListener listener) {
            Log.d(TAG, String.format("launchBillingFlowAsync: json:%s", requestJson));

            if (service == null) {
                throw new IllegalStateException("Service was not created");
            }

            String sku = null;
            try {
                JSONObject root = new JSONObject(requestJson);
                sku = root.getString("sku");
            } catch (JSONException e) {
                // Unlike the query methods, a malformed request is rethrown unchecked to the
                // caller rather than defaulted.
                throw new RuntimeException(e);
            }

            // The listener receives only the serialized launch result. The purchase outcome
            // arrives later through `RemoteListener.onPurchasesUpdated`.
            service.launchBillingFlowAsync(sku, new Service.LaunchBillingFlowResponseListener() {
                @Override
                public void onLaunchBillingFlowResponse(BillingResult result) {
                    String json = null;
                    try {
                        json = JsonSerializer.serializeBillingResult(result).toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    listener.onResponse(json);
                }
            });
        }

        /**
         * Expects `{"purchaseToken":"..."}`. A malformed request is rethrown unchecked.
         */
        public static void consumeAsync(String requestJson, RemoteResponseListener listener) {
            Log.d(TAG, String.format("consumeAsync: json:%s", requestJson));

            if (service == null) {
                throw new IllegalStateException("Service was not created");
            }

            String purchaseToken = null;
            try {
                JSONObject root = new JSONObject(requestJson);
                purchaseToken = root.getString("purchaseToken");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            // A second consume of the same token while the first is pending gets an immediate
            // `ERROR` reply.
            service.consumeAsync(purchaseToken, new Service.ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult result) {
                    String json = null;
                    try {
                        json = JsonSerializer.serializeBillingResult(result).toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    listener.onResponse(json);
                }
            });
        }
    }

    /**
     * Translates between the integer codes used in the JSON protocol and the billing library's
     * constants.
     */
    static final class EnumConverter {
        public static String codeToBillingSkuType(int skuType) {
            // 1 gives subscriptions; any other value, such as 0, 2 or -1, gives in-app.
            return skuType == 1 ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        }

        public static int covertConnectionState(int billingClientConnectionState) {
            return (billingClientConnectionState == BillingClient.ConnectionState.CONNECTED)? 1 : 0;
        }
    }
}
