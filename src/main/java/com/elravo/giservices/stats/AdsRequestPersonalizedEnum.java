package com.elravo.giservices.stats;

/**
 * Whether an ad request was personalised, as the stats senders are told.
 */
public enum AdsRequestPersonalizedEnum {
    UNKNOWN
}
