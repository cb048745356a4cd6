package com.elravo.giads.consent;

/**
 * The consent service as the ads see it; GIAds hands none out yet.
 */
public interface ConsentManager {
}
