/*
 * Stand-in for the Play Billing library's purchase (a billing service): read from the purchase's
 * JSON, as the library does.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() { return json.optString("orderId"); }
    public String getPackageName() { return json.optString("packageName"); }
    public int getPurchaseState() { return json.optInt("purchaseState") == 4 ? 2 : 1; }
    public long getPurchaseTime() { return json.optLong("purchaseTime"); }
    public String getPurchaseToken() { return json.optString("purchaseToken"); }
    public int getQuantity() { return json.optInt("quantity", 1); }
    public String getSignature() { return signature; }
    public String getOriginalJson() { return originalJson; }

    /**
     * Reads only the productIds array, where the library also falls back to a single productId
     * field.
     */
    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray list = json.optJSONArray("productIds");
        for (int i = 0; list != null && i < list.length(); i++) {
            skus.add(list.optString(i));
        }
        return skus;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
