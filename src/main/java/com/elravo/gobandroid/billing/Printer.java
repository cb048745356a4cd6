package com.elravo.gobandroid.billing;

import com.android.billingclient.api.BillingResult;

/**
 * Text of billing library values for the log.
 */
final class Printer {
    static String toString(BillingResult result) {
        return result == null ? "null" : String.format("{responseCode:%d, debugMessage:%s}", result.getResponseCode(), result.getDebugMessage());
    }
}
