package com.elravo.giservices.utils;

/**
 * Values of ad failure reasons that the settings may override.
 */
public class AdsReason {
    public static int GI_AUCTION_TIMEOUT = 0;
}
