package com.elravo.giservices.billing;

/**
 * Where a purchase stands in the local purchase records.
 */
public enum GIPayPurchaseRecordStatus {
    UNKNOWN,
    RECEIVED,
    VALIDATION_RETRY,
    CONSUMED,
    UNAVAILABLE
}
