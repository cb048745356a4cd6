/*
 * Stand-in for the Google Mobile Ads SDK (an ad service): the paid-impression callback.
 */
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
