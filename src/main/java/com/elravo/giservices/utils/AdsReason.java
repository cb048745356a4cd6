package com.elravo.giservices.utils;

/**
 * Values of ad failure reasons that the settings may override.
 */
public class AdsReason {
    /** How long an auction waits for its bidders, in milliseconds. */
    public static int GI_AUCTION_TIMEOUT = 3000;
}
