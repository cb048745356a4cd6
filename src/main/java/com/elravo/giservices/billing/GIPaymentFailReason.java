package com.elravo.giservices.billing;

/**
 * Why the server refused to validate a purchase.
 */
public enum GIPaymentFailReason {
    WRONG_RECEIPT
}
