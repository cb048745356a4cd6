/*
 * Stand-in for the Google Mobile Ads SDK (an ad service): the start callback.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
