/*
 * Holds one purchase's data as read from JSON, for Plugin.logPurchase to hand to the stats
 * service.
 */
package com.elravo.gobandroid.plugins.gigs;

final class PurchaseArgs {
    final String originalJson;
    final String signature;
    final String price;
    final String currency;
    final String sku;
    final int amount;
    final String name;
    final boolean validated;
    final boolean sandbox;

    /**
     * Parameter order puts name before validated, unlike the EventPurchase call in
     * Plugin.logPurchase.
     */
    PurchaseArgs(
        String originalJson,
        String signature,
        String price,
        String currency,
        String sku,
        int amount,
        String name,
        boolean validated,
        boolean sandbox) {
        this.originalJson = originalJson;
        this.signature = signature;
        this.price = price;
        this.currency = currency;
        this.sku = sku;
        this.amount = amount;
        this.name = name;
        this.validated = validated;
        this.sandbox = sandbox;
    }
}
