package com.elravo.giservices.utils;

/**
 * Told the outcome of an advertising id request.
 */
public interface GIAdvertisingIDProviderListener {
    void OnInfoReceived(boolean success, boolean isLAT, String advertisingId);
}
