/*
 * Converts billing results, SKU details and purchases into `org.json` objects with fixed key
 * names, and reads a JSON array back into a list of strings. Each list serializer maps every
 * element through the single-item serializer in list order. Any `JSONException` propagates to the
 * calling adapter in `Billing`, which then sends no response.
 */
package com.elravo.gobandroid.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonSerializer {

    /**
     * Produces `{"responseCode":int,"debugMessage":string}`, the `result` object in every reply.
     */
    public static JSONObject serializeBillingResult(BillingResult result) throws JSONException {
        JSONObject resultJson = new JSONObject()
                .put("responseCode", result.getResponseCode())
                .put("debugMessage", result.getDebugMessage());
        return resultJson;
    }

    public static JSONArray serializeSkuDetailsList(List<SkuDetails> skuDetailsList) throws JSONException {
        JSONArray result = new JSONArray();
        for (SkuDetails skuDetails : skuDetailsList) {
            result.put(serializeSkuDetails(skuDetails));
        }
        return result;
    }

    /**
     * The micros fields are the price times 1,000,000, e.g. 990000 for 0.99, next to the formatted
     * price strings.
     */
    public static JSONObject serializeSkuDetails(SkuDetails skuDetails) throws JSONException {
        JSONObject resultJson = new JSONObject()
                .put("sku", skuDetails.getSku())
                .put("title", skuDetails.getTitle())
                .put("description", skuDetails.getDescription())
                .put("iconUrl", skuDetails.getIconUrl())
                .put("freeTrialPeriod", skuDetails.getFreeTrialPeriod())
                .put("originalPrice", skuDetails.getOriginalPrice())
                .put("originalPriceAmountMicros", skuDetails.getOriginalPriceAmountMicros())
                .put("price", skuDetails.getPrice())
                .put("priceAmountMicros", skuDetails.getPriceAmountMicros())
                .put("priceCurrencyCode", skuDetails.getPriceCurrencyCode());
        return resultJson;
    }

    public static JSONArray serializePurchaseList(List<Purchase> purchaseList) throws JSONException {
        JSONArray result = new JSONArray();
        for (Purchase purchase : purchaseList) {
            result.put(serializePurchase(purchase));
        }
        return result;
    }

    public static JSONObject serializePurchase(Purchase purchase) throws JSONException {
        // Copies the purchase's SKU ids into a JSON array so they serialize as a list of strings.
        JSONArray skus = new JSONArray();
        for (String str : purchase.getSkus()) {
            skus.put(str);
        }


        // `signature` and `originalJson` are passed through as the library returns them.
        JSONObject result = new JSONObject()
                .put("orderId", purchase.getOrderId())
                .put("packageName", purchase.getPackageName())
                .put("purchaseState", purchase.getPurchaseState())
                .put("purchaseTime", purchase.getPurchaseTime())
                .put("purchaseToken", purchase.getPurchaseToken())
                .put("quantity", purchase.getQuantity())
                .put("signature", purchase.getSignature())
                .put("skus", skus)
                .put("originalJson", purchase.getOriginalJson());

        return result;
    }

    /**
     * Keeps array order; an empty array gives an empty list.
     */
    public static List<String> deserializeStringList(JSONArray json) throws JSONException {
        List<String> result = new ArrayList<>();
        int size = json.length();
        for (int i = 0; i < size; ++i) {
            result.add(json.getString(i));
        }
        return result;
    }
}
