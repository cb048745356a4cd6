/*
 * Stand-in for the Play Billing library's PurchasesResponseListener (a billing service).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
