/*
 * Stand-in for the Play Billing library's BillingClientStateListener (a billing service).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
