/*
 * Stand-in for the Play Billing library's product details (a billing service): read from the
 * product's JSON, as the library does.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    /**
     * Unlike the library, which throws IllegalArgumentException when the product id or type is
     * empty, this stub accepts any JSON object.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() { return json.optString("productId"); }
    public String getType() { return json.optString("type"); }
    public String getTitle() { return json.optString("title"); }
    public String getDescription() { return json.optString("description"); }
    public String getIconUrl() { return json.optString("iconUrl"); }
    public String getFreeTrialPeriod() { return json.optString("freeTrialPeriod"); }
    public String getPrice() { return json.optString("price"); }
    public long getPriceAmountMicros() { return json.optLong("price_amount_micros"); }
    public String getPriceCurrencyCode() { return json.optString("price_currency_code"); }
    public String getOriginalPrice() { return json.optString("original_price", getPrice()); }
    public long getOriginalPriceAmountMicros() { return json.optLong("original_price_micros", getPriceAmountMicros()); }

    @Override
    public String toString() {
        return "SkuDetails: " + json;
    }
}
