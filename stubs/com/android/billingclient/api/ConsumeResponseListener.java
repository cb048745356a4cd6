/*
 * Stand-in for the Play Billing library's ConsumeResponseListener (a billing service).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
