/*
 * Receives callbacks from the payments module: the user and store being set, readiness changes,
 * purchase results with sku, receipt, request ID and payload, and available products. Failures
 * carry a GIPayFailReason.
 */
package com.elravo.giservices.billing;

import java.util.Set;

/**
 * The game's listener for the payments module.
 */
public interface GIPayListener {
    void OnUserSet(String userID, String store);

    void OnReadinessChanged(boolean ready);

    void OnPurchaseSucceeded(String sku, int quantity, String receiptID, String payload, String requestID, String fullInfo);

    void OnPurchaseFailed(GIPayFailReason reason, String sku, String receiptID, String requestID, String payload, String errorInfo);

    void OnProductsAvailable(Set<String> products);

    void OnProductsFailed(GIPayFailReason reason, String fullErrorInfo, Set<String> availableProducts);
}
