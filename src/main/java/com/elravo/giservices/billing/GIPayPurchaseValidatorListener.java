package com.elravo.giservices.billing;

/**
 * Told how the server validation of a purchase ended.
 */
public interface GIPayPurchaseValidatorListener {
    void OnPurchaseValidated();

    void OnPurchaseDuplicate();

    void OnPurchaseFailedToValidate(GIPaymentFailReason reason);
}
