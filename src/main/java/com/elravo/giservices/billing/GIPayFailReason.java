package com.elravo.giservices.billing;

/**
 * Why a purchase or a product query failed.
 */
public enum GIPayFailReason {
    DISABLED,
    UNAVAILABLE_SKU,
    UNREADY
}
