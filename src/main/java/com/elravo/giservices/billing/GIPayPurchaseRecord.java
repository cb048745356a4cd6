package com.elravo.giservices.billing;

/**
 * One purchase as the local records hold it.
 */
public class GIPayPurchaseRecord {
    private final GIPayPurchaseRecordStatus status;

    GIPayPurchaseRecord(GIPayPurchaseRecordStatus status) {
        this.status = status;
    }

    public GIPayPurchaseRecordStatus GetStatus() {
        return status;
    }
}
