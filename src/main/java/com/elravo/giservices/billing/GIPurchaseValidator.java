package com.elravo.giservices.billing;

/**
 * Validates a store purchase with a service of its own; the game may hand one to
 * GIServices.SetPurchaseValidator.
 */
public interface GIPurchaseValidator {
    void Validate(String data, String signature, String price, String currency, GIPayPurchaseValidatorListener listener);
}
