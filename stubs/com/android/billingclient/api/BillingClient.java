/*
 * Stand-in for the Play Billing library's client (a billing service). It connects at once, lists
 * the products asked for that the catalog file -Dbilling.catalog holds (a JSON array of product
 * details), and answers every purchase flow unpaid: the player cancels. A test may put a Store of
 * its own in place to answer with a purchase; owned purchases are listed and consumed as Play
 * does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** How the store answers a purchase flow; without one the player cancels. */
    public interface Store {
        Purchase pay(SkuDetails product) throws JSONException;
    }

    public static Store store;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private final List<Purchase> owned = new ArrayList<>();
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without a listener and without enablePendingPurchases, where the library's build
         * throws in either case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Setup always succeeds on the main looper and onBillingServiceDisconnected is never called,
     * unlike Play, where the service connection can fail or drop.
     */
    public void startConnection(final BillingClientStateListener listener) {
        connectionState = ConnectionState.CONNECTING;
        handler.post(() -> {
            connectionState = ConnectionState.CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        handler.post(() -> {
            List<SkuDetails> found = new ArrayList<>();
            String file = System.getProperty("billing.catalog");
            try {
                JSONArray catalog = file == null ? new JSONArray() : new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
                for (int i = 0; i < catalog.length(); i++) {
                    SkuDetails product = new SkuDetails(catalog.getJSONObject(i).toString());
                    if (product.getType().equals(params.type) && params.skus.contains(product.getSku())) {
                        found.add(product);
                    }
                }
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
            } catch (Exception e) {
                listener.onSkuDetailsResponse(result(BillingResponseCode.ERROR, e.toString()), null);
            }
        });
    }

    /**
     * Every owned purchase is listed for INAPP and none for SUBS, whatever the purchase's own
     * type, where Play lists the owned purchases of the type asked for.
     */
    public void queryPurchasesAsync(final String skuType, final PurchasesResponseListener listener) {
        handler.post(() -> {
            List<Purchase> ofType = new ArrayList<>();
            synchronized (owned) {
                for (Purchase purchase : owned) {
                    if (skuType.equals(SkuType.INAPP)) {
                        ofType.add(purchase);
                    }
                }
            }
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), ofType);
        });
    }

    /**
     * Returns OK at once without checking the connection, where Play returns an error code when
     * the client is not ready.
     */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        handler.post(() -> {
            Purchase paid = null;
            try {
                paid = store != null ? store.pay(params.skuDetails) : null;
            } catch (JSONException e) {
                paid = null;
            }
            if (paid == null) {
                purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The player cancelled the purchase."), null);
                return;
            }
            synchronized (owned) {
                owned.add(paid);
            }
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(paid);
            purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
        });
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        handler.post(() -> {
            synchronized (owned) {
                for (Purchase purchase : owned) {
                    if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                        owned.remove(purchase);
                        listener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.purchaseToken);
                        return;
                    }
                }
            }
            listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned."), params.purchaseToken);
        });
    }
}
