package com.elravo.giservices.billing;

/**
 * A purchase validator the game may hand to GIServices.SetPurchaseValidator.
 */
public interface GIPurchaseValidator {
}
